/*
 * Message-id callback bound to one ticket, forwarding both ids to TicketsViewModel.deleteMessage.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.support.TicketsViewModel

internal class DeleteMessageAction(
    private val ticketsViewModel: TicketsViewModel,
    private val ticketId: String,
) : (String) -> Unit {
    override fun invoke(messageId: String) {
        ticketsViewModel.deleteMessage(ticketId, messageId)
    }
}
