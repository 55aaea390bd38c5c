/*
 * Add-on slot parsed by Gson from the JSON keys in @SerializedName; only deviceId may be null.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class AddonSlotDto(
    @SerializedName("id") val id: String,
    @SerializedName("pendingRemoval") val pendingRemoval: Boolean,
    @SerializedName("deviceId") val deviceId: String?,
    @SerializedName("grantedByAdmin") val grantedByAdmin: Boolean,
)
