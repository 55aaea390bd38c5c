/*
 * Ticket request body; email is optional, while category and message are required.
 */
package ru.zendevia.app.data

data class CreateTicketBody(
    val email: String? = null,
    val category: String,
    val message: String,
)
