/*
 * Renders the home destination of the navigation graph from Compose State holders and view models
 * captured at construction. Each composition reads the current auth, subscription, announcement
 * and account-gone values and folds them into one home message through rememberHomeMessage.
 * HomeScreen then gets plain values plus small callback objects for VPN toggling, drawer opening
 * and navigation. Because the fields are State objects read inside invoke, a change to any of them
 * recomposes this content with fresh values.
 */
package ru.zendevia.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.account.ProfileUiState
import ru.zendevia.app.auth.AccountGone
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.data.AnnouncementDto
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.ui.screens.HomeMessage
import ru.zendevia.app.ui.screens.HomeScreen
import ru.zendevia.app.ui.screens.rememberHomeMessage
import ru.zendevia.app.vpn.ServerTier
import ru.zendevia.app.vpn.VpnViewModel

internal class HomeRouteContent(
    private val accountViewModel: AccountViewModel,
    private val authState: State<AuthUiState>,
    private val subscription: State<SubscriptionStatus?>,
    private val announcement: State<AnnouncementDto?>,
    private val accountGone: State<AccountGone?>,
    private val profileState: State<ProfileUiState>,
    private val connectionState: State<VpnConnectionState>,
    private val selectedTier: State<ServerTier>,
    private val isReady: State<Boolean>,
    private val vpnViewModel: VpnViewModel,
    private val view: View,
    private val onRequestConnect: () -> Unit,
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
    private val authViewModel: AuthViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val loggedIn = authState.value is AuthUiState.LoggedIn
        // A missing subscription status counts as not premium; the trial flag below follows the
        // same null-to-false rule.
        val isPremium = subscription.value?.isPremium == true
        val isTrial = subscription.value?.isTrial == true
        // These timestamps are null whenever no subscription status is loaded, and are passed on
        // unchanged.
        val trialEnds = subscription.value?.trialEndedAtMillis
        val subEnds = subscription.value?.expiresAtMillis
        val subExpiredAt = subscription.value?.expiredAtMillis
        // collectAsState subscribes to the update URL flow during composition, so a new URL
        // recomposes this screen.
        val updateUrl = accountViewModel.updateUrl.collectAsState().value
        val ann = announcement.value
        val gone = accountGone.value
        // Only the banned flag and restore deadline of AccountGone reach the message; a null
        // account-gone value passes null instead.
        val homeMessage = rememberHomeMessage(
            loggedIn = loggedIn,
            premium = isPremium,
            premiumExpiresAt = subEnds,
            freeExpiredAt = subExpiredAt,
            updateUrl = updateUrl,
            announcement = ann,
            isTrial = isTrial,
            trialEndedAtMillis = trialEnds,
            accountGone = gone?.let { HomeMessage.AccountGone(it.banned, it.restoreUntilMillis) },
        )
        // The profile e-mail is only shown to a logged-in user with a loaded profile
        val email = if (authState.value is AuthUiState.LoggedIn) {
            (profileState.value as? ProfileUiState.Loaded)?.profile?.email
        } else {
            null
        }
        // Only a logged-in state can enable the alpha background; any other auth state yields
        // false.
        val alphaBackground = (authState.value as? AuthUiState.LoggedIn)?.alphaBackground == true

        // The callback objects are created anew on each composition, each capturing only the
        // controllers, scope or view models it needs.
        HomeScreen(
            connectionState = connectionState.value,
            selectedTier = selectedTier.value,
            isReady = isReady.value,
            onToggleConnection = VpnToggleAction(vpnViewModel, view, onRequestConnect, connectionState),
            onOpenMenu = OpenDrawerAction(drawerScope, drawerState),
            onOpenServerChoice = OpenServerChoiceAction(navController),
            message = homeMessage,
            onOpenTariffs = OpenPremiumAction(navController),
            onOpenAccount = OpenMySubscriptionAction(navController),
            onOpenReferral = OpenReferralAction(navController),
            onAccountGoneAction = AccountGoneAction(authViewModel, accountGone, navController),
            userEmail = email,
            alphaBackground = alphaBackground,
            isPremiumActive = authState.value is AuthUiState.LoggedIn && subscription.value?.isPremium == true,
        )
    }
}
