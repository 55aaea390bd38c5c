/*
 * Shows the premium gate screen, with back, login and pricing routes. Choosing login sets the
 * shared pendingPremiumAfterLogin flag to true before opening "login", so the holder of that
 * MutableState can tell the login began from this gate.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.ui.screens.PremiumGateScreen

class PremiumGateDestination(
    private val navController: NavHostController,
    private val pendingPremiumAfterLogin: MutableState<Boolean>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        PremiumGateScreen(
            onBack = PremiumGateBack(navController),
            onLogin = PremiumGateLogin(navController, pendingPremiumAfterLogin),
            onShowPricing = PremiumGateShowPricing(navController),
        )
    }
}
