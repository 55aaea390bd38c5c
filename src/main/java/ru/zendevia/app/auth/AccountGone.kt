package ru.zendevia.app.auth

/**
 * Состояние аккаунта, несовместимое со входом: удалён ([banned] = false)
 * или заблокирован администратором ([banned] = true).
 */
data class AccountGone(
    val banned: Boolean,
    // Адрес аккаунта.
    val email: String?,
    val restoreUntilMillis: Long?,
)
