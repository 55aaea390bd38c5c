/*
 * Navigates to the premium destination with a fixed route string, through the shared openInside
 * helper.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class AppNavGraphOpenPremium(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        openInside(
            navController = this.navController,
            route = "premium"
        )
    }
}
