/*
 * Drawer click handler that always calls closeDrawer first and then branches on a login flag
 * captured when the action was built. Signed-in users are logged out, and everyone else is sent to
 * the "login" section.
 */
package ru.zendevia.app.ui

import android.content.Context

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.support.SupportDrafts
import ru.zendevia.app.vpn.VpnViewModel

internal class LoginOrLogoutDrawerAction(
    private val isLoggedIn: Boolean,
    private val context: Context,
    private val authViewModel: AuthViewModel,
    private val vpnViewModel: VpnViewModel,
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        closeDrawer(drawerScope, drawerState)
        if (isLoggedIn) {
            // Logged in: drop local support drafts, sign out and fall back to the free tier.
            SupportDrafts.clearAll(context)
            authViewModel.logout()
            vpnViewModel.resetToFreeTier()
        } else {
            // When the user is not logged in, nothing is cleared or reset; only navigation
            // happens.
            openSection(navController, "login")
        }
    }
}
