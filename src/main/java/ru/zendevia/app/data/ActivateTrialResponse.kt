/*
 * Server reply to a trial activation, with fields mapped by Gson names.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class ActivateTrialResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("days") val days: Int? = null,
    @SerializedName("error") val error: String? = null
)
