/*
 * Subscription purchase request: a period string and an optional promo code.
 */
package ru.zendevia.app.data

data class PurchaseSubscriptionBody(
    val period: String,
    val promoCode: String? = null
)
