/*
 * Payment request body; promoCode is optional and source defaults to "app".
 */
package ru.zendevia.app.data

data class CreatePaymentBody(
    val period: String,
    val promoCode: String? = null,
    val source: String = "app",
)
