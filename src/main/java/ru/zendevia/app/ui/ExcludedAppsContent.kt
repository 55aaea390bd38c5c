/*
 * Shows the excluded-apps picker for a selection built from a shared draft state and the view
 * model's persisted set. Picking a selection writes the draft and leaves the screen, while backing
 * out leaves the draft as it was.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.ui.screens.ExcludedAppsScreen
import ru.zendevia.app.vpn.VpnViewModel

internal class ExcludedAppsContent(
    private val vpnViewModel: VpnViewModel,
    private val excludedAppsDraft: MutableState<Set<String>?>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The delegated collection keeps persisted tracking the excluded-apps flow, so a stored
        // change recomposes this screen.
        val persisted by vpnViewModel.excludedApps.collectAsState()
        // Example: a draft of {a} with persisted {b, c} shows {a}; a null draft shows {b, c}.
        val draft = excludedAppsDraft.value
        // An unsaved draft selection takes precedence over the stored one
        ExcludedAppsScreen(
            current = draft ?: persisted,
            onSelectionChanged = ExcludedAppsSelectedAction(navController, excludedAppsDraft),
            onBack = ExcludedAppsBackAction(navController),
        )
    }
}
