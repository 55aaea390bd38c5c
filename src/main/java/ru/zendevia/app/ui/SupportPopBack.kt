/*
 * Function object that pops the navigation back stack once when invoked.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class SupportPopBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
