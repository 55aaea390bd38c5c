/*
 * Gson model of one support-ticket attachment, linked to its message and marked as sent by an
 * admin or not.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class TicketAttachmentDto(
    @SerializedName("id") val id: String,
    @SerializedName("messageId") val messageId: String?,
    @SerializedName("fromAdmin") val fromAdmin: Boolean,
    @SerializedName("mimeType") val mimeType: String,
)
