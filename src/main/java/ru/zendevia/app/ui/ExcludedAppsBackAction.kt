/*
 * Back callback that pops one entry off the navigation back stack without touching the draft.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class ExcludedAppsBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
