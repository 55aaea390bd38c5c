package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * Server answer that carries only a text for the user, such as the reply and close calls give.
 */
data class SimpleMessageResponse(
    @SerializedName("message") val message: String,
)
