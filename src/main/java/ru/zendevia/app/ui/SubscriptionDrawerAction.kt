/*
 * Drawer click handler that first calls closeDrawer with the drawer scope and state. It then
 * passes the auth State holder itself, not a copied value, and the nav controller to
 * openSubscriptionScreen.
 */
package ru.zendevia.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

import ru.zendevia.app.auth.AuthUiState

internal class SubscriptionDrawerAction(
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val authState: State<AuthUiState>,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        closeDrawer(drawerScope, drawerState)
        openSubscriptionScreen(authState, navController)
    }
}
