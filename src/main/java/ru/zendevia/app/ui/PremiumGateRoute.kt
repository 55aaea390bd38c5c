/*
 * Shows PremiumGateScreen as a navigation destination. Its callbacks are wired to the shared
 * NavHostController and to a MutableState flag that other code can read after login.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.ui.screens.PremiumGateScreen

class PremiumGateRoute(
    private val navController: NavHostController,
    private val pendingPremiumAfterLogin: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Login sets the flag before navigating, so it is already true when the login destination
        // opens. launchSingleTop keeps repeated taps from stacking a second login entry.
        PremiumGateScreen(
            onBack = PopBackStackAction(navController),
            onLogin = {
                pendingPremiumAfterLogin.value = true
                navController.navigate("login") { launchSingleTop = true }
            },
            onShowPricing = PopBackStackAction(navController),
        )
    }
}
