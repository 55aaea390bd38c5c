/*
 * Shows the detail screen for the ticket named by the route's ticketId argument, asks the view
 * model to load that ticket, and hands the screen the view model's detail state, reply text and
 * action error as plain values. Every user action goes back to the view model with the same ticket
 * id, and back pops the navigation stack.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.support.TicketDetailState
import ru.zendevia.app.support.TicketsViewModel
import ru.zendevia.app.ui.screens.TicketDetailScreen

internal class TicketDetailRoute(
    private val ticketsViewModel: TicketsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Nothing is shown without a ticket id in the route arguments
        val ticketId = backStackEntry.arguments?.getString("ticketId")
            ?: return
        // Keyed on ticketId, so the load runs when this destination first composes and again only
        // if the id changes, not on every recomposition.
        LaunchedEffect(ticketId) {
            ticketsViewModel.loadDetail(ticketId)
        }
        // Reading each collected State's value during composition makes this route recompose
        // whenever the detail, reply text or error flow emits.
        val detailState = detailStateValue(ticketsViewModel.detailState.collectAsState())
        val replyText = replyTextValue(ticketsViewModel.replyText.collectAsState())
        val actionError = actionErrorValue(ticketsViewModel.actionError.collectAsState())
        TicketDetailScreen(
            detailState = detailState,
            replyText = replyText,
            actionError = actionError,
            onBack = { navController.popBackStack() },
            onReplyChange = ticketsViewModel::onReplyTextChange,
            onSendReply = { ticketsViewModel.sendReply(ticketId) },
            onCloseTicket = { ticketsViewModel.closeTicket(ticketId) },
        )
    }

    private fun detailStateValue(
        state: androidx.compose.runtime.State<TicketDetailState>,
    ): TicketDetailState = state.value

    private fun replyTextValue(state: androidx.compose.runtime.State<String>): String = state.value

    private fun actionErrorValue(state: androidx.compose.runtime.State<String>): String = state.value
}
