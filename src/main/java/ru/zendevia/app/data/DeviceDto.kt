/*
 * Device entry parsed by Gson; label may be null, and addedAt stays a raw String.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class DeviceDto(
    @SerializedName("id") val id: String,
    @SerializedName("label") val label: String?,
    @SerializedName("addedAt") val addedAt: String,
    @SerializedName("isAddonSlot") val isAddonSlot: Boolean,
)
