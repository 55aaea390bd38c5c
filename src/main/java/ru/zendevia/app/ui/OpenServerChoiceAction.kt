/*
 * Click callback that asks navController.openSection to show the "server_choice" section.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

class OpenServerChoiceAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.openSection("server_choice")
    }
}
