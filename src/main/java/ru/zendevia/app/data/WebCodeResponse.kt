package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/** Одноразовый код входа на сайт (?lc=), выданный по токену приложения. */
data class WebCodeResponse(
    @SerializedName("code") val code: String
)
