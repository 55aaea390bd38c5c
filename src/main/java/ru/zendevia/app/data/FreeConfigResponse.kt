/*
 * Free config reply parsed by Gson; its one field is vlessUuid.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class FreeConfigResponse(
    @SerializedName("vlessUuid") val vlessUuid: String,
)
