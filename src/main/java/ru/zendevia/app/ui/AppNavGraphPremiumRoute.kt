/*
 * Renders the premium screen for one navigation destination, reading the account status message,
 * promo, auth and profile states as the screen composes. It wires the screen's callbacks to
 * handler objects built around the shared account view model, the navigation controller and the
 * context. Reading each State's value inside the composable means a change to any of them
 * recomposes the screen.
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
import ru.zendevia.app.data.AddonSlotDto
import ru.zendevia.app.ui.screens.PremiumScreen

/**
 * Holds the view model, the state holders, the navigation controller and the context, so the
 * destination's content lambda only needs to call invoke.
 */
internal class AppNavGraphPremiumRoute(
    private val accountViewModel: AccountViewModel,
    private val accountStatusMessage: State<String?>,
    private val promoState: State<PromoUiState>,
    private val authState: State<AuthUiState>,
    private val profileState: State<ProfileUiState>,
    private val navController: NavHostController,
    private val context: Context
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // isPremium and autoRenew are always passed as false here. The count is zero unless the user
        // is logged in and the profile is loaded. For example, a loaded profile with three add-on
        // slots, one of them granted by an admin, passes 2. A logged-out user or a profile still
        // loading passes 0 through the elvis fallback.
        PremiumScreen(
            isPremium = false,
            autoRenew = false,
            statusMessage = this.accountStatusMessage.value,
            promoState = this.promoState.value,
            onPromoInputChange = PromoInputChangeHandler(accountViewModel = this.accountViewModel),
            onApplyPromo = ApplyPromoAction(accountViewModel = this.accountViewModel),
            onClearPromo = ClearPromoAction(accountViewModel = this.accountViewModel),
            onBack = PremiumBackAction(navController = this.navController),
            onSubscribeClicked = PaymentPeriodSelected(
                accountViewModel = this.accountViewModel,
                navController = this.navController,
                authState = this.authState,
                context = this.context
            ),
            onToggleAutoRenew = IgnoreFlag,
            onCancelSubscription = EmptyAction,
            // Add-on slots bought by the logged-in user (admin grants are not counted)
            paidAddonSlots = ((this.authState.value as? AuthUiState.LoggedIn)?.let {
                (this.profileState.value as? ProfileUiState.Loaded)?.profile?.addonSlots
            })?.count { slot: AddonSlotDto ->
                !slot.grantedByAdmin
            } ?: 0
        )
    }
}
