/*
 * Suspends until ticketsViewModel.loadList returns, letting a caller run the ticket list load as a
 * suspend action.
 */
package ru.zendevia.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.zendevia.app.support.TicketsViewModel

internal class LoadTicketsAction(private val ticketsViewModel: TicketsViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ticketsViewModel.loadList()
    }
}
