package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * Text of the user's reply in a ticket chat (JSON body of my-tickets/{id}/reply).
 */
data class ReplyBody(
    @SerializedName("message") val message: String,
)
