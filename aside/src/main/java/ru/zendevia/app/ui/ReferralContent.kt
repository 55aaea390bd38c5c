/*
 * Registers the "referral" navigation destination. It loads referral info on entry and renders
 * ReferralScreen from the view model's referral state. Back, refresh, premium and promo-conditions
 * actions go to navigation, a reload or an external link.
 */
package ru.zendevia.app.ui

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.ui.screens.ReferralScreen

fun NavGraphBuilder.ReferralContent(
    accountViewModel: AccountViewModel,
    navController: NavHostController,
    context: Context
) {
    composable("referral") {
        // Keyed on Unit, this runs once each time the destination enters composition, not on every
        // recomposition; manual refresh reuses the same load call.
        LaunchedEffect(Unit) { accountViewModel.loadReferralInfo() }
        // Each new value in the view model's referral state recomposes the screen.
        val referralState by accountViewModel.referralState.collectAsState()
        ReferralScreen(
            state = referralState,
            onBack = { navController.popBackStack() },
            onRefresh = { accountViewModel.loadReferralInfo() },
            onOpenPremium = { navController.navigate("premium") },
            onOpenPromoConditions = { openUrl(context, "https://app.example/terms/#referral") }
        )
    }
}
