/*
 * Version reply; every field has a default, so missing keys leave versionCode 0 and strings null.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("versionCode") val versionCode: Int = 0,
    @SerializedName("versionName") val versionName: String? = null,
    @SerializedName("url") val url: String? = null,
)
