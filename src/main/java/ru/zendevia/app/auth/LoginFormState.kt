package ru.zendevia.app.auth

import ru.zendevia.app.data.DeletedAccountInfo

/** Состояние формы входа с двумя шагами: e-mail → код из письма. */
data class LoginFormState(
    val step: LoginStep = LoginStep.EMAIL,
    val email: String = "",
    val code: String = "",
    val referralCode: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    /** Удалённый аккаунт, найденный при входе (шаги DELETED и CONFIRM_NEW). */
    val deletedAccount: DeletedAccountInfo? = null,
)
