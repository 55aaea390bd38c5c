/*
 * Composable body of the subscription screen: it reloads the profile and config each time the
 * screen resumes, reads the passed-in State holders and several AccountViewModel flows, and hands
 * them with callbacks to MySubscriptionScreen. Every callback delegates to AccountViewModel,
 * AuthViewModel, navController or openInCustomTab. pendingGift is state shared with the caller,
 * and this screen can clear it.
 */
package ru.zendevia.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.account.DeleteAccountState
import ru.zendevia.app.account.ProfileUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.support.SupportDrafts
import ru.zendevia.app.ui.screens.MySubscriptionScreen
import ru.zendevia.app.vpn.VpnViewModel

// Тело экрана подписки внутри AppNavGraph.
@Composable
fun AnimatedContentScope.AccountSubscriptionContent(
    backStackEntry: NavBackStackEntry,
    accountViewModel: AccountViewModel,
    authViewModel: AuthViewModel,
    vpnViewModel: VpnViewModel,
    profileState: State<ProfileUiState>,
    purchasesEnabled: State<Boolean>,
    accountStatusMessage: State<String?>,
    pendingGift: MutableState<String?>,
    navController: NavHostController,
    context: Context,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner re-registers the observer. onDispose removes it so
    // the view models are not called after the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // An observer added to a lifecycle that is already resumed still receives
                // ON_RESUME. So this reload also runs when the screen first appears, not only
                // after returning from a payment tab.
                accountViewModel.loadProfile()
                authViewModel.retryLoadConfig()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The delegated reads subscribe this composable, so a change in any of these values recomposes
    // it and passes fresh values to the screen.
    val profile by profileState
    val purchasesEnabledValue by purchasesEnabled
    val statusMessage by accountStatusMessage
    val giftState by accountViewModel.giftState.collectAsState()
    val pendingGiftValue by pendingGift
    val unbindStatus by accountViewModel.unbindStatus.collectAsState()
    val statusIsError by accountViewModel.statusIsError.collectAsState()
    val deleteState by accountViewModel.deleteState.collectAsState()
    // The account is gone once deletion is confirmed: its token no longer works, so sign out as
    // the drawer's «Выйти» does (drafts dropped, back to the free tier).
    LaunchedEffect(deleteState) {
        if (deleteState is DeleteAccountState.Deleted) {
            SupportDrafts.clearAll(context)
            authViewModel.logout()
            vpnViewModel.resetToFreeTier()
        }
    }
    // Arguments are positional, so their order must match MySubscriptionScreen's parameter order
    // exactly. Swapping two lambdas of the same type would still compile but wire the wrong
    // action.
    MySubscriptionScreen(
        profile,
        statusMessage,
        purchasesEnabledValue,
        { navController.popBackStack() },
        {
            // The view model fetches the payment URL and calls back with it. The page then opens
            // in a custom tab using the passed Context.
            accountViewModel.requestOtherPeriodPaymentLink { url ->
                openInCustomTab(context, url)
            }
        },
        { accountViewModel.setAutoRenew(it) },
        {
            // Config is reloaded only on success, so after a cancellation the auth side sees the
            // changed subscription.
            accountViewModel.cancelSubscription(
                onSuccess = { authViewModel.retryLoadConfig() }
            )
        },
        {
            // Works like the payment link above, but for an extra device slot. The URL opens in a
            // custom tab.
            accountViewModel.requestAddonSlotPaymentLink(
                onLinkReady = { url -> openInCustomTab(context, url) }
            )
        },
        { accountViewModel.removeDevice(it) },
        { accountViewModel.cancelAddonSlot(it) },
        { slotId ->
            accountViewModel.requestAddonSlotRenewalLink(
                slotId = slotId,
                onGotUrl = { url -> openInCustomTab(context, url) },
            )
        },
        giftState,
        { email -> accountViewModel.sendGift(email) { authViewModel.retryLoadConfig() } },
        { accountViewModel.loadProfile() },
        pendingGiftValue,
        remember { { pendingGift.value = null } },
        unbindStatus,
        { trialIn: Int, peerEmail: String -> accountViewModel.unbindPeer(trialIn, peerEmail) },
        AppNavGraphOpenSupport(navController),
        statusIsError,
        AppNavGraphStartDeleteAccount(accountViewModel),
        deleteState,
        AppNavGraphResetDeleteAccount(accountViewModel),
        { deviceId: String -> accountViewModel.unbindDevice(deviceId) },
        AppNavGraphClearStatusMessage(accountViewModel),
        AppNavGraphOpenPremium(navController),
        onConfirmDeleteAccount = AppNavGraphConfirmDeleteAccount(accountViewModel),
        onRenameDevice = AppNavGraphRenameDevice(accountViewModel),
        cancelPreview = AppNavGraphCancelPreview(accountViewModel),
        onResetGift = AppNavGraphResetGiftState(accountViewModel),
        onActivateGift = AppNavGraphActivateGift(accountViewModel, authViewModel),
        onRenew = AppNavGraphRequestPaymentLink(accountViewModel, context),
    ) {
        // The trailing lambda is the screen's last parameter, and it only reloads the profile.
        accountViewModel.loadProfile()
    }
}
