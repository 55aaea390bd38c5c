/*
 * Pairs an email with a code; androidId, label and referralCode default to null.
 */
package ru.zendevia.app.data

data class VerifyCodeBody(
  val email: String,
  val code: String,
  val androidId: String? = null,
  val label: String? = null,
  val referralCode: String? = null,
)
