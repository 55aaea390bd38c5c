/*
 * Drawer click handler that closes the drawer through closeDrawer, then uses openSection with the
 * nav controller to show the "faq" route.
 */
package ru.zendevia.app.ui

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

internal class FaqDrawerAction(
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        closeDrawer(drawerScope, drawerState)
        openSection(navController, "faq")
    }
}
