/*
 * Suspending effect body for a ticket detail route: it opens the reply draft for ticketId first,
 * then loads that ticket's detail.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.support.TicketsViewModel

internal class LoadTicketDetailEffect(
    private val ticketsViewModel: TicketsViewModel,
    private val ticketId: String,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        ticketsViewModel.openReplyDraft(ticketId)
        ticketsViewModel.loadDetail(ticketId)
    }
}
