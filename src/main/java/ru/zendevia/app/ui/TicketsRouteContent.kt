/*
 * Renders the ticket list route. It starts a list load, collects the list and offline state from
 * TicketsViewModel, and hands them to TicketsListScreen; opening a ticket navigates to its detail
 * route.
 */
package ru.zendevia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import ru.zendevia.app.support.TicketsViewModel

internal class TicketsRouteContent(
    private val ticketsViewModel: TicketsViewModel,
    private val navController: androidx.navigation.NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: androidx.compose.animation.AnimatedContentScope, navBackStackEntry: androidx.navigation.NavBackStackEntry) {
        // Keyed on Unit, so loadList runs once each time this route enters composition, not on
        // every recomposition.
        androidx.compose.runtime.LaunchedEffect(Unit) { ticketsViewModel.loadList() }
        val state by ticketsViewModel.listState.collectAsState()
        val offline by ticketsViewModel.offline.collectAsState()
        ru.zendevia.app.ui.screens.TicketsListScreen(
            state = state,
            onBack = { navController.popBackStack() },
            onOpenTicket = { ticketId ->
                navController.navigate("ticket_detail/$ticketId") { launchSingleTop = true }
            },
            offline = offline,
        )
    }
}
