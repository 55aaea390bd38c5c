/*
 * Pops one entry off the navigation back stack. The Boolean that popBackStack returns is ignored.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

private class AppNavGraphPopBackStack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        this.navController.popBackStack()
    }
}
