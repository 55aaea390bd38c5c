/*
 * Closes the About screen by popping one entry off the back stack.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class AboutBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
