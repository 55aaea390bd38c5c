/*
 * Invoking it goes back one screen by popping the navigation back stack.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class PremiumGateBack(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
