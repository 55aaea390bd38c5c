/*
 * Referral counts grouped by status, plus bonusDaysTotal.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter has a default, Gson can use the generated no-arg constructor, so omitted
 * counters read 0.
 */
data class ReferralStatsDto(
    @SerializedName("registered")      val registered: Int = 0,
    @SerializedName("onHold")          val onHold: Int = 0,
    @SerializedName("waitingForYou")   val waitingForYou: Int = 0,
    @SerializedName("credited")        val credited: Int = 0,
    @SerializedName("rejected")        val rejected: Int = 0,
    @SerializedName("bonusDaysTotal")  val bonusDaysTotal: Int = 0
)
