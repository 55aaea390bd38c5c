/*
 * Request body pairing a promo code with the plan it targets.
 */
package ru.zendevia.app.data

data class ValidatePromoBody(
    val code: String,
    val plan: String,
)
