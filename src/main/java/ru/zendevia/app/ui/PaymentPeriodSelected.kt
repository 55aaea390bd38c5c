/*
 * Handles a chosen payment period. Users who are not logged in are sent to "login" and no payment
 * link is requested. Logged-in users get a payment-link request and are moved to "my_subscription"
 * at once.
 */
package ru.zendevia.app.ui

import android.content.Context
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthUiState

class PaymentPeriodSelected(
    private val accountViewModel: AccountViewModel,
    private val navController: NavHostController,
    private val authState: State<AuthUiState>,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(period: String) {
        if (authState.value !is AuthUiState.LoggedIn) {
            // Не авторизован — уведём на login.
            openInside(navController, "login")
        } else {
            // The promo code is looked up for this specific period, and the URL handed to the
            // callback opens in a custom tab.
            accountViewModel.requestPaymentLink(
                period = period,
                promoCode = accountViewModel.promoCodeFor(period),
            ) { url -> openInCustomTab(context, url) }
            // Сразу уводим на «Моя подписка». popUpTo('premium')
            // убирает pricing из стека.
            navController.navigate("my_subscription") {
                popUpTo("premium") { inclusive = true }
                // launchSingleTop keeps a repeated selection from stacking a second
                // "my_subscription" copy on top.
                launchSingleTop = true
            }
        }
    }
}
