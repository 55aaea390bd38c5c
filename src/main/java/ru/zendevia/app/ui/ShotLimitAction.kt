/*
 * No-argument callback that forwards to TicketsViewModel.onShotLimit.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.support.TicketsViewModel

internal class ShotLimitAction(private val ticketsViewModel: TicketsViewModel) : () -> Unit {
    override fun invoke() = ticketsViewModel.onShotLimit()
}
