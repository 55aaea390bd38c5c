package ru.zendevia.app.auth

/** Аккаунт удалён или заблокирован. */
class AccountGoneException(
    val banned: Boolean,
    // Адрес аккаунта.
    val email: String?,
    val restoreUntilMillis: Long?,
) : Exception(
    if (banned) "Аккаунт заблокирован" else "Аккаунт удалён",
)
