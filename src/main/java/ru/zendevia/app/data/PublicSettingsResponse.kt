/*
 * Public server settings; purchasesEnabled tells whether buying is switched on.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class PublicSettingsResponse(
    @SerializedName("purchasesEnabled") val purchasesEnabled: Boolean
)
