/*
 * Drawer click handler that calls closeDrawer with its scope and drawer state, then navigates
 * through openSection to the "about" route.
 */
package ru.zendevia.app.ui

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

internal class AboutDrawerAction(
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        closeDrawer(drawerScope, drawerState)
        openSection(navController, "about")
    }
}
