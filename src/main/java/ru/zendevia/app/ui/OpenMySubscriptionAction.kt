/*
 * Callback that sends the user to the my_subscription section by passing that route to
 * openSection.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class OpenMySubscriptionAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = openSection(navController, "my_subscription")
}
