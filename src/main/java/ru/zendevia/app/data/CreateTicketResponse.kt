/*
 * Ticket-creation reply parsed by Gson: a message plus a ticketId.
 */
package ru.zendevia.app.data

import com.google.gson.annotations.SerializedName

data class CreateTicketResponse(
    @SerializedName("message") val message: String,
    @SerializedName("ticketId") val ticketId: String,
)
