/*
 * A no-argument callback that pops one entry off the navigation back stack.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

class PremiumBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
