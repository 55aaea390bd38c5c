/*
 * Subscription cancellation reply parsed by Gson; subscriptionEnd and subscriptionPeriod may be
 * null, while autoRenew is a plain Boolean.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class CancelSubscriptionResponse(
    @SerializedName("message") val message: String,
    @SerializedName("tier") val tier: String,
    @SerializedName("subscriptionEnd") val subscriptionEnd: String?,
    @SerializedName("autoRenew") val autoRenew: Boolean,
    @SerializedName("subscriptionPeriod") val subscriptionPeriod: String?,
)
