package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

// ═══════════════════ Profile ═══════════════════

data class UserProfileResponse(
    @SerializedName("id") val id: String,
    @SerializedName("email") val email: String,
    @SerializedName("tier") val tier: String,
    @SerializedName("subscriptionEnd") val subscriptionEnd: String?,
    @SerializedName("subscriptionPeriod") val subscriptionPeriod: String?,
    @SerializedName("deviceLimit") val deviceLimit: Int,
    @SerializedName("baseDeviceLimit") val baseDeviceLimit: Int,
    @SerializedName("addonDeviceSlots") val addonDeviceSlots: Int,
    @SerializedName("autoRenew") val autoRenew: Boolean,
    @SerializedName("devices") val devices: List<DeviceDto>,
    @SerializedName("addonSlots") val addonSlots: List<AddonSlotDto> = emptyList(),
)
