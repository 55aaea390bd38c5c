/*
 * Gson model of unbind status: cooldown length in days and next self-unbind time.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class UnbindStatusResponse(
    @SerializedName("cooldownDays") val cooldownDays: Int = 30,
    @SerializedName("nextSelfUnbindAt") val nextSelfUnbindAt: String? = null,
)
