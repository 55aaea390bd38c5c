package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * fromAdmin tells admin replies apart from the client's own messages; deliveredAt and readAt give
 * the receipt of a message.
 */
data class TicketMessageDto(
    @SerializedName("id") val id: String,
    @SerializedName("fromAdmin") val fromAdmin: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("createdAt") val createdAt: String,
    /** When the other side's app got the message; null until then. */
    @SerializedName("deliveredAt") val deliveredAt: String?,
    /** When the other side opened the message; null until then. */
    @SerializedName("readAt") val readAt: String?,
)
