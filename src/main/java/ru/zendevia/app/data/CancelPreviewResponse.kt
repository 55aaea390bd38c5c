package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * Прогноз последствий отмены подписки.
 */
data class CancelPreviewResponse(
    @SerializedName("toBankDays") val toBankDays: Int = 0,
    @SerializedName("toTrialDays") val toTrialDays: Int = 0,
    @SerializedName("burnedReferralDays") val burnedReferralDays: Int = 0,
    @SerializedName("adminDays") val adminDays: Int = 0,
    @SerializedName("addonSlots") val addonSlots: Int = 0,
    @SerializedName("devicesToUnbind") val devicesToUnbind: Int = 0,
    /** Имена устройств, которые отвяжутся. */
    @SerializedName("devicesToUnbindNames") val devicesToUnbindNames: List<String>? = null
)
