package ru.zendevia.app.account

/** Состояние диалога удаления аккаунта. */
sealed class DeleteAccountState {
    /** Диалог закрыт. */
    object Idle : DeleteAccountState()

    /** Идёт отправка кода на почту. */
    object SendingCode : DeleteAccountState()

    /**
     * Код отправлен, ждём ввода и подтверждения.
     *
     * @property error ошибка на шаге подтверждения.
     * @property deleting идёт подтверждение удаления.
     */
    data class CodeSent(
        val error: String? = null,
        val deleting: Boolean = false,
    ) : DeleteAccountState()

    /** Аккаунт удалён. */
    object Deleted : DeleteAccountState()

    /** Не удалось отправить код или запросить удаление. */
    data class RequestFailed(val message: String) : DeleteAccountState()
}
