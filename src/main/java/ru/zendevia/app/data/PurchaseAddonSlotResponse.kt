/*
 * Result of buying an add-on slot; slotId is the only nullable field.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class PurchaseAddonSlotResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("slotId") val slotId: String? = null
)
