/*
 * No-argument callback that forwards to TicketsViewModel.cancelEdit.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.support.TicketsViewModel

internal class CancelEditAction(private val ticketsViewModel: TicketsViewModel) : () -> Unit {
    override fun invoke() = ticketsViewModel.cancelEdit()
}
