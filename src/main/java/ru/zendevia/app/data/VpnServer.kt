/*
 * Holds one server's id, country name and flag, host, port, wsPath and two access flags.
 */
package ru.zendevia.app.data

data class VpnServer(
  val id: String,
  val countryName: String,
  val countryFlagEmoji: String,
  val host: String,
  val port: Int,
  val wsPath: String,
  val isFree: Boolean,
  val isPremiumOnly: Boolean,
)
