package ru.zendevia.app.data

/**
 * The defaults describe a non-premium user with no expiry timestamps known.
 */
data class SubscriptionStatus(
    val isPremium: Boolean = false,
    val expiresAtMillis: Long? = null,
    val expiredAtMillis: Long? = null,
)
