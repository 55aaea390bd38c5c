/*
 * Navigation callback that opens the premium section through the shared openSection helper.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class OpenPremiumAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = openSection(navController, "premium")
}
