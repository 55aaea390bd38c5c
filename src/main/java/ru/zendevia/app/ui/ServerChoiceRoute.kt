/*
 * Shows the server choice screen with the currently selected tier and turns its taps into view
 * model selections and navigation. Choosing the free server always selects it and returns to the
 * previous screen. Tapping premium checks the subscription at tap time: with premium it selects
 * the premium server and returns; without it, it opens the premium gate and leaves the selection
 * unchanged.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.ui.screens.ServerChoiceScreen
import ru.zendevia.app.vpn.ServerTier
import ru.zendevia.app.vpn.VpnViewModel

internal class ServerChoiceRoute(
    private val selectedTier: State<ServerTier>,
    private val navController: NavHostController,
    private val vpnViewModel: VpnViewModel,
    private val subscription: State<SubscriptionStatus>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // selectedTier is read during composition, so a tier change redraws the screen.
        // subscription is read only inside the tap handler.
        ServerChoiceScreen(
            selectedTier = selectedTier.value,
            onBack = { navController.popBackStack() },
            onSelectFree = {
                vpnViewModel.selectFreeServer()
                navController.popBackStack()
            },
            onTapPremium = {
                // Premium servers need an active subscription, otherwise the gate is shown
                if (subscription.value.isPremium) {
                    vpnViewModel.selectPremiumServer()
                    navController.popBackStack()
                } else {
                    navController.navigate("premium_gate")
                }
            },
        )
    }
}
