package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * Summary fields plus the message thread and the attachments; category and status stay raw
 * strings, not SupportCategory.
 */
data class TicketDetail(
    @SerializedName("id") val id: String,
    @SerializedName("ticketNumber") val ticketNumber: Int,
    @SerializedName("category") val category: String,
    @SerializedName("message") val message: String,
    @SerializedName("status") val status: String,
    /** true, если тикет закрыт именно клиентом. */
    @SerializedName("closedByUser") val closedByUser: Boolean,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("messages") val messages: List<TicketMessageDto>,
    /** Screenshots of the ticket; messageId null marks those of the opening message. */
    @SerializedName("attachments") val attachments: List<TicketAttachmentDto>?,
)
