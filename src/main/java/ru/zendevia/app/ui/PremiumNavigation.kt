/*
 * Function object that calls openInside with its navController and the fixed route "premium".
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

class PremiumNavigation(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        openInside(navController, "premium")
    }
}
