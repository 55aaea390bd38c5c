package ru.zendevia.app.auth

/** Состояние формы входа с двумя шагами: e-mail → код из письма. */
data class LoginFormState(
    val step: LoginStep = LoginStep.EMAIL,
    val email: String = "",
    val code: String = "",
    val referralCode: String = "",
    val isLoading: Boolean = false,
    val error: String? = null
)
