/*
 * Function object that calls openInside with the navigation controller and the "support" route.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class SupportOpenInside(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        openInside(navController, "support")
    }
}
