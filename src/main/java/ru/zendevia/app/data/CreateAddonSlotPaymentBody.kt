/*
 * Request body for an add-on slot payment; source defaults to "app".
 */
package ru.zendevia.app.data

data class CreateAddonSlotPaymentBody(
    val source: String = "app",
)
