/*
 * Renders the server-choice screen as a navigation destination. It reads the current tier and
 * subscription from State holders each time it composes. Picking the free server always selects it
 * and pops back. Picking premium selects it and pops back only when the subscription reports
 * premium; otherwise it opens "premium_gate" and leaves the selection unchanged.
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

class ServerChoiceDestination(
    private val selectedTier: State<ServerTier>,
    private val navController: NavHostController,
    private val vpnViewModel: VpnViewModel,
    private val subscription: State<SubscriptionStatus>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ServerChoiceScreen(
            selectedTier = selectedTier.value,
            onBack = { navController.popBackStack() },
            onSelectFree = {
                vpnViewModel.selectFreeServer()
                navController.popBackStack()
            },
            onTapPremium = {
                if (subscription.value.isPremium) {
                    vpnViewModel.selectPremiumServer()
                    navController.popBackStack()
                } else {
                    openInside(navController, "premium_gate")
                }
            },
        )
    }
}
