/*
 * Shows PremiumScreen as a navigation destination, reading the injected State values on each
 * composition and sending user actions to AccountViewModel or the NavHostController. Subscribing
 * depends on authState: signed-out users go to login, and signed-in users trigger a payment link
 * request whose URL goes to openInCustomTab.
 */
package ru.zendevia.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.account.ProfileUiState
import ru.zendevia.app.account.PromoUiState
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.ui.screens.PremiumScreen

class PremiumRoute(
    private val accountViewModel: AccountViewModel,
    private val accountStatusMessage: State<String>,
    private val promoState: State<PromoUiState>,
    private val authState: State<AuthUiState>,
    private val profileState: State<ProfileUiState>,
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The two leading positional false values fill PremiumScreen's first two parameters; scope
        // and backStackEntry are not used here.
        PremiumScreen(
            false,
            false,
            statusMessage = accountStatusMessage.value,
            promoState = promoState.value,
            onPromoInputChange = accountViewModel::onPromoInputChange,
            onApplyPromo = accountViewModel::applyPromo,
            onClearPromo = accountViewModel::clearPromo,
            onBack = { navController.popBackStack() },
            onSubscribeClicked = { period ->
                // Если пользователь не авторизован — сначала логин;
                // если залогинен — стартуем оплату и сразу идём на «Моя подписка».
                if (authState.value !is AuthUiState.LoggedIn) {
                    // No payment is requested here, and the tapped period is not kept.
                    navController.navigate("login")
                } else {
                    val promoCode = accountViewModel.promoCodeFor(period)
                    // navigate below is called as soon as requestPaymentLink returns, whether or
                    // not the URL has arrived yet.
                    accountViewModel.requestPaymentLink(period, promoCode) { url ->
                        openInCustomTab(context, url)
                    }
                    navController.navigate("my_subscription") {
                        // Removes premium and everything above it from the back stack, so going
                        // back from my_subscription skips this screen.
                        popUpTo("premium") { inclusive = true }
                    }
                }
            },
            onToggleAutoRenew = { },
            onCancelSubscription = { },
            // Платные (не выданные администратором) доп. слоты считаются только для авторизованного.
            paidAddonSlots = if (authState.value is AuthUiState.LoggedIn) {
                (profileState.value as? ProfileUiState.Loaded)?.profile?.addonSlots
                    ?.count { !it.grantedByAdmin } ?: 0
            } else {
                // Signed-out users always get 0. For a signed-in user, three slots with one
                // granted by admin give 2, and a profile that is not Loaded gives 0.
                0
            },
        )
    }
}
