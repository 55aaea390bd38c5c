package ru.zendevia.app.account

/** Состояние диалога «Подарить подписку». */
sealed class GiftUiState {
    /** Диалог закрыт. */
    object Idle : GiftUiState()

    /** Выпускаем подарок. */
    object Loading : GiftUiState()

    /** Итог попытки — показываем пользователю, что получилось. */
    data class Done(val success: Boolean, val message: String) : GiftUiState()
}
