package ru.zendevia.app.data

/** Продление дополнительного слота по его id. */
data class RenewAddonSlotPaymentBody(
    val slotId: String,
    val source: String = "app",
)
