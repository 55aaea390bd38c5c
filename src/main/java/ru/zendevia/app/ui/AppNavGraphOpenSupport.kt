/*
 * Navigates to the support destination with a fixed route string, through the shared openInside
 * helper.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class AppNavGraphOpenSupport(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        openInside(
            navController = this.navController,
            route = "support"
        )
    }
}
