/*
 * Navigates to ticket_detail with the id as its path segment, for example "ticket_detail/42".
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController

internal class OpenTicketDetailAction(private val navController: NavHostController) : (String) -> Unit {
    override fun invoke(id: String) {
        navController.navigate("ticket_detail/$id")
    }
}
