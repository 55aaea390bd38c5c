/*
 * Stores the selection in the shared draft state before popping the back stack, so whoever holds
 * that state sees it after returning.
 */
package ru.zendevia.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

internal class ExcludedAppsSelectedAction(
    private val navController: NavHostController,
    private val excludedAppsDraft: MutableState<Set<String>?>,
) : (Set<String>) -> Unit {
    override fun invoke(selection: Set<String>) {
        excludedAppsDraft.value = selection
        navController.popBackStack()
    }
}
