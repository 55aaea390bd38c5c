/*
 * Drawer click handler that closes the drawer, clears the excluded-apps draft, and then opens the
 * "settings" route.
 */
package ru.zendevia.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

internal class SettingsDrawerAction(
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val excludedAppsDraft: MutableState<Set<String>?>,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        closeDrawer(drawerScope, drawerState)
        // Clear the pending excluded-apps selection.
        excludedAppsDraft.value = null
        openSection(navController, "settings")
    }
}
