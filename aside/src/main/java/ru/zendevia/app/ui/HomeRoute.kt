/*
 * Renders the home screen for one navigation destination by reading the shared State holders
 * inside invoke, so the calling composition recomposes when any of them changes. Auth,
 * subscription, profile and update-URL values are turned into a home message and an optional
 * e-mail, then handed to HomeScreen with its callbacks. Connection toggles go to the haptic, the
 * VPN view model or the caller's connect request, while other callbacks open the drawer or
 * navigate by route string. The class has the shape of a navigation destination's content lambda,
 * so an instance can be passed in as that content.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.account.ProfileUiState
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.ui.screens.HomeScreen
import ru.zendevia.app.ui.screens.rememberHomeMessage
import ru.zendevia.app.vpn.ServerTier
import ru.zendevia.app.vpn.VpnViewModel

/**
 * State fields are read only inside invoke, never at construction, so each recomposition sees
 * current values; the other fields are used from callbacks.
 */
internal class HomeRoute(
    private val accountViewModel: AccountViewModel,
    private val authState: State<AuthUiState>,
    private val subscription: State<SubscriptionStatus?>,
    private val profileState: State<ProfileUiState>,
    private val connectionState: State<VpnConnectionState>,
    private val selectedTier: State<ServerTier>,
    private val isReady: State<Boolean>,
    private val haptic: HapticFeedback,
    private val vpnViewModel: VpnViewModel,
    private val onRequestConnect: () -> Unit,
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val isLoggedIn = authState.value is AuthUiState.LoggedIn
        // A null subscription counts as not premium because the check compares with true, and both
        // expiry fields then pass as null; collectAsState subscribes this composition to the
        // update URL.
        val homeMessage = rememberHomeMessage(
            isLoggedIn = isLoggedIn,
            isPremium = subscription.value?.isPremium() == true,
            expiresAtMillis = subscription.value?.expiresAtMillis,
            expiredAtMillis = subscription.value?.expiredAtMillis,
            updateUrl = accountViewModel.updateUrl.collectAsState().value,
        )
        // The e-mail is only shown for a logged-in user with a loaded profile
        val userEmail = if (authState.value is AuthUiState.LoggedIn) {
            (profileState.value as? ProfileUiState.Loaded)?.profile?.email
        } else {
            null
        }
        // Route strings must match destinations registered on navController, since navigating to
        // an unknown route throws; the drawer opens inside drawerScope because DrawerState.open
        // suspends.
        HomeScreen(
            connectionState = connectionState.value,
            selectedTier = selectedTier.value,
            isReady = isReady.value,
            onToggle = {
                val state = connectionState.value
                when (state) {
                    // The toggle reads connectionState when tapped, not when composed, so it acts
                    // on the latest state; without internet it only vibrates, and every state
                    // other than NO_INTERNET and CONNECTED asks the caller to connect.
                    VpnConnectionState.NO_INTERNET -> haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    VpnConnectionState.CONNECTED -> vpnViewModel.disconnect()
                    else -> onRequestConnect()
                }
            },
            onShieldLongPress = { drawerScope.launch { drawerState.open() } },
            onOpenServerChoice = {
                navController.navigate("server_choice")
            },
            message = homeMessage,
            onSupportClick = { navController.navigate("premium") },
            onMySubscriptionClick = { navController.navigate("my_subscription") },
            onReferralClick = { navController.navigate("referral") },
            userEmail = userEmail,
        )
    }
}
