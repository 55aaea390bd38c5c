/*
 * Snapshot of the subscription state where every field has a default, so SubscriptionStatus()
 * means not premium, not trial, with no timestamps.
 */
package ru.zendevia.app.data

data class SubscriptionStatus(
    val isPremium: Boolean = false,
    val isTrial: Boolean = false,
    /** Окончание пробного периода (мс epoch). */
    val trialEndedAtMillis: Long? = null,
    val expiresAtMillis: Long? = null,
    val expiredAtMillis: Long? = null,
)
