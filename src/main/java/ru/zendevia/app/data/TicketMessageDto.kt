package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * fromAdmin tells admin replies apart from the client's own messages.
 */
data class TicketMessageDto(
    @SerializedName("id") val id: String,
    @SerializedName("fromAdmin") val fromAdmin: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("createdAt") val createdAt: String,
)
