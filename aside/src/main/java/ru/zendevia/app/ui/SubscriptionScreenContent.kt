/*
 * Registers the "subscription" destination and wires MySubscriptionScreen's actions to
 * AccountViewModel and AuthViewModel calls. Profile, purchase flag and status text arrive as State
 * holders that are read during composition, so the screen follows the caller's state without
 * collecting anything here. Account data and config are reloaded on every resume. Payment actions
 * receive a URL through a callback and open it outside the app.
 */
package ru.zendevia.app.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.account.ProfileUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.ui.screens.MySubscriptionScreen

fun NavGraphBuilder.SubscriptionScreenContent(
    accountViewModel: AccountViewModel,
    authViewModel: AuthViewModel,
    profileState: State<ProfileUiState>,
    purchasesEnabled: State<Boolean>,
    accountStatusMessage: State<String>,
    navController: NavHostController,
    context: Context
) {
    composable("subscription") {
        val lifecycleOwner = LocalLifecycleOwner.current
        // Refresh account data and config each time the screen is resumed
        DisposableEffect(lifecycleOwner) {
            // ON_RESUME also fires on the first resume and when the user returns from another
            // activity, such as a page opened by a payment action. Each of those triggers a fresh
            // load.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    accountViewModel.load()
                    authViewModel.retryLoadConfig()
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // Removing the observer when the destination leaves composition stops stale loads.
            // Keying on lifecycleOwner re-registers the observer if the owner changes.
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
        // Plan payments open through openPaymentLink, while add-on slot confirmations open in a
        // custom tab. A successful subscription cancellation reloads the config through the
        // callback passed to cancelSubscription.
        MySubscriptionScreen(
            profile = profileState.value,
            accountStatus = accountStatusMessage.value,
            purchasesEnabled = purchasesEnabled.value,
            onBack = { navController.popBackStack() },
            onStartPayment = { period ->
                accountViewModel.requestPaymentLink(period) { url ->
                    openPaymentLink(context, url)
                }
            },
            onAutoRenewChange = { enabled -> accountViewModel.setAutoRenew(enabled) },
            onCancelSubscription = { accountViewModel.cancelSubscription { authViewModel.retryLoadConfig() } },
            onAddAddonSlot = {
                accountViewModel.requestAddonSlotPaymentLink { confirmationUrl ->
                    openInCustomTab(context, confirmationUrl)
                }
            },
            onRemoveDevice = { peerId -> accountViewModel.removeDevice(peerId) },
            onCancelAddonSlot = { peerId -> accountViewModel.cancelAddonSlot(peerId) }
        )
    }
}
