/*
 * Builds the side drawer's sheet and connects every menu action in MenuDrawerContent to the app.
 * Each action first launches drawerState.close() in drawerScope. It then either navigates by route
 * name through navController, opens an external page through openUrl, or signs the user out. The
 * login and premium flags shown in the menu come from the two State holders. Sign-out clears the
 * session in authViewModel and then resets vpnViewModel to the free tier.
 */
package ru.zendevia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.ui.screens.MenuDrawerContent
import ru.zendevia.app.vpn.VpnViewModel

/** Содержимое бокового меню; направление разметки всегда слева направо. */
@Composable
internal fun AppNavDrawerContent(
    authState: State<AuthUiState>,
    subscription: State<SubscriptionStatus>,
    drawerScope: CoroutineScope,
    drawerState: DrawerState,
    navController: NavHostController,
    context: Context,
    authViewModel: AuthViewModel,
    vpnViewModel: VpnViewModel,
) {
    // The override covers only the content composed inside this block, so the menu items lay out
    // left to right even under a right-to-left locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        ModalDrawerSheet {
            // Evaluated at composition, so onLoginLogout acts on the login state current when the
            // menu was last composed, whereas onSubscription re-reads authState.value at click
            // time.
            val logged = authState.value is AuthUiState.LoggedIn
            // Closing is launched, not awaited, so navigation or the browser launch begins while
            // the drawer is still animating shut.
            MenuDrawerContent(
                isLoggedIn = logged,
                isPremium = subscription.value.isPremium,
                onSubscription = {
                    drawerScope.launch { drawerState.close() }
                    when (authState.value) {
                        is AuthUiState.LoggedIn ->
                            navController.navigate("subscription")
                        else ->
                            navController.navigate("login")
                    }
                },
                onAppSettings = {
                    drawerScope.launch { drawerState.close() }
                    navController.navigate("premium")
                },
                onReferral = {
                    drawerScope.launch { drawerState.close() }
                    navController.navigate("referral")
                },
                onSupport = {
                    drawerScope.launch { drawerState.close() }
                    navController.navigate("support")
                },
                onTickets = {
                    drawerScope.launch { drawerState.close() }
                    navController.navigate("tickets")
                },
                onFaq = {
                    drawerScope.launch { drawerState.close() }
                    navController.navigate("faq")
                },
                onPrivacy = {
                    drawerScope.launch { drawerState.close() }
                    openUrl(context, "https://service.example/privacy/")
                },
                onTerms = {
                    drawerScope.launch { drawerState.close() }
                    openUrl(context, "https://service.example/terms/")
                },
                onLoginLogout = {
                    drawerScope.launch { drawerState.close() }
                    if (logged) {
                        // Signing out does not navigate, so the user stays on the current screen.
                        authViewModel.logout()
                        vpnViewModel.resetToFreeTier()
                    } else {
                        // Guests go to the same login route that onSubscription uses when the user
                        // is not logged in.
                        navController.navigate("login")
                    }
                },
            )
        }
    }
}

/** Открыть ссылку во внешнем браузере. */
private fun openUrl(context: Context, url: String) {
    // Hands the parsed URL to whichever activity handles ACTION_VIEW for it, typically a browser.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
