/*
 * Subscription purchase reply; tier and subscriptionEnd are nullable, with the end date kept as an
 * unparsed string.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class PurchaseSubscriptionResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("tier") val tier: String? = null,
    @SerializedName("subscriptionEnd") val subscriptionEnd: String? = null
)
