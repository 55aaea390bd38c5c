/*
 * A support ticket in list form: the same fields as TicketDetail but without messages and
 * attachments, mapped from JSON by Gson.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

/**
 * category and status stay raw strings.
 */
data class TicketSummary(
    @SerializedName("id") val id: String,
    @SerializedName("ticketNumber") val ticketNumber: Int,
    @SerializedName("category") val category: String,
    @SerializedName("message") val message: String,
    @SerializedName("status") val status: String,
    @SerializedName("closedByUser") val closedByUser: Boolean,
    @SerializedName("createdAt") val createdAt: String,
)
