/*
 * Screen states for the ticket list: loading, loaded tickets, or an error message.
 */
package ru.zendevia.app.support

import ru.zendevia.app.data.TicketSummary

sealed class TicketsListState {
    object Loading : TicketsListState()
    data class Loaded(val tickets: List<TicketSummary>) : TicketsListState()
    data class Error(val message: String) : TicketsListState()
}
