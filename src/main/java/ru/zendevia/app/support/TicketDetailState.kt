/*
 * Screen states for one ticket: loading, a loaded ticket, or an error message.
 */
package ru.zendevia.app.support

import ru.zendevia.app.data.TicketDetail

sealed class TicketDetailState {
    object Loading : TicketDetailState()
    data class Loaded(val ticket: TicketDetail) : TicketDetailState()
    data class Error(val message: String) : TicketDetailState()
}
