/*
 * Referral program reply: eligibility, code, link, bonus and hold day counts, an optional error
 * text, and per-status counts in a nested ReferralStatsDto.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class ReferralInfoResponse(
    @SerializedName("success")   val success: Boolean,
    @SerializedName("eligible")  val eligible: Boolean = false,
    @SerializedName("code")      val code: String? = null,
    @SerializedName("link")      val link: String? = null,
    @SerializedName("bonusDays") val bonusDays: Int = 10,
    @SerializedName("holdDays")  val holdDays: Int = 7,
    @SerializedName("stats")     val stats: ReferralStatsDto? = null,
    @SerializedName("error")     val error: String? = null
)
