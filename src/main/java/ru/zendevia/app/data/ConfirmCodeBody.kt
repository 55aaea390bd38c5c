package ru.zendevia.app.data

/** Код подтверждения: подарочный код или код из письма при удалении аккаунта. */
data class ConfirmCodeBody(val code: String)
