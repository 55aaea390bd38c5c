/*
 * Gson-mapped result of activating a gift.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only success is required; message, days and subscriptionEnd may be null when absent.
 */
data class GiftActivateResponse(
    @SerializedName("success")         val success: Boolean,
    @SerializedName("message")         val message: String? = null,
    @SerializedName("days")            val days: Int? = null,
    @SerializedName("subscriptionEnd") val subscriptionEnd: String? = null
)
