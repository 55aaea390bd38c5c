/*
 * Shows the tickets list destination. It loads the list from the view model when the route enters
 * composition, then renders the view model's list state and offline flag. Back and ticket-open
 * actions go to TicketsListBack and TicketsListOpen, each built with the navigation controller.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.support.TicketsListState
import ru.zendevia.app.support.TicketsViewModel
import ru.zendevia.app.ui.screens.TicketsListScreen

internal class TicketsListRoute(
    private val ticketsViewModel: TicketsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on Unit, so loadList runs once each time this destination enters composition, not
        // on recomposition.
        LaunchedEffect(Unit) {
            ticketsViewModel.loadList()
        }
        TicketsListScreen(
            state = listStateValue(ticketsViewModel.listState.collectAsState()),
            onBack = TicketsListBack(navController),
            onOpenTicket = TicketsListOpen(navController),
            offline = ticketsViewModel.offline.collectAsState().value,
        )
    }

    private fun listStateValue(
        state: androidx.compose.runtime.State<TicketsListState>,
    ): TicketsListState = state.value
}
