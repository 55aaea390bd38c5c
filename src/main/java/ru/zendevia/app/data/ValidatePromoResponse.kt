/*
 * Gson-mapped result of a promo check; the discount and message fields are null when absent.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class ValidatePromoResponse(
    @SerializedName("valid") val valid: Boolean,
    @SerializedName("discountPercent") val discountPercent: Int? = null,
    @SerializedName("message") val message: String? = null,
)
