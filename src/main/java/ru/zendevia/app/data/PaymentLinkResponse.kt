/*
 * Payment-link reply; message, paymentUrl and invoiceId stay null when absent, so callers check
 * them first.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class PaymentLinkResponse(
    @SerializedName("success")   val success: Boolean,
    @SerializedName("message")   val message: String? = null,
    @SerializedName("paymentUrl") val paymentUrl: String? = null,
    @SerializedName("invoiceId")  val invoiceId: Long? = null
)
