package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * JSON keys subscriptionEnd and subscriptionExpiredAt map to the Millis properties; both stay null
 * when absent.
 */
data class VpnConfigResponse(
  @SerializedName("vlessUuid")
  val vlessUuid: String,
  @SerializedName("isPremium")
  val isPremium: Boolean = false,
  /** Окончание оплаченного доступа (мс epoch). */
  @SerializedName("subscriptionEnd")
  val subscriptionEndMillis: Long? = null,
  /** Момент, когда подписка истекла (мс epoch). */
  @SerializedName("subscriptionExpiredAt")
  val subscriptionExpiredAtMillis: Long? = null,
  @SerializedName("isTrial")
  val isTrial: Boolean = false,
  /** Окончание пробного периода (мс epoch). */
  @SerializedName("trialEndedAt")
  val trialEndedAtMillis: Long? = null,
  /** Фон для альфа-тестировщиков на главном экране. */
  @SerializedName("alphaBackground")
  val alphaBackground: Boolean = false,
)
