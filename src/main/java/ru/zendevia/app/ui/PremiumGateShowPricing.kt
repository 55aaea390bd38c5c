package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class PremiumGateShowPricing(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // Pushes premium above the gate, so going back returns to the gate.
        navController.navigate("premium")
    }
}
