/*
 * Shows the referral destination: when it enters composition it asks AccountViewModel to refresh,
 * collects the referral and trial flows as Compose state, and passes them with callbacks to
 * ReferralScreen. Back pops the stack, and the devices action navigates to the "devices" route.
 * The policy link opens OfferUrls.REFERRAL_POLICY through the site UriHandler. Trial activation
 * gets AuthViewModel.signOutAfterLink as its logged-out callback.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.ui.screens.ReferralScreen

internal class ReferralScreenContent(
    private val accountViewModel: AccountViewModel,
    private val navController: NavHostController,
    private val siteUriHandler: UriHandler,
    private val authViewModel: AuthViewModel,
) : AnimatedContentScopeComposable {
    @Composable
    override fun AnimatedContentScope.Compose(backStackEntry: NavBackStackEntry) {
        // LaunchedEffect keyed on Unit runs once each time this destination enters composition, so
        // recompositions caused by the flows collected below do not reload again. The loader clears
        // the trial message, then reloads the referral info.
        LaunchedEffect(Unit, ReferralInfoLoader(accountViewModel))
        val state by accountViewModel.referralState.collectAsState()
        val trialActivating by accountViewModel.trialActivating.collectAsState()
        val trialMessage by accountViewModel.trialMessage.collectAsState()
        val trialMessageIsError by accountViewModel.trialMessageIsError.collectAsState()
        ReferralScreen(
            state = state,
            onBack = { navController.popBackStack() },
            onRefresh = ReferralInfoRefresh(accountViewModel),
            onGoToDevices = { navController.navigate("devices") },
            onOpenReferralPolicy = { siteUriHandler.openUri(OfferUrls.REFERRAL_POLICY) },
            trialActivating = trialActivating,
            trialMessage = trialMessage,
            trialMessageIsError = trialMessageIsError,
            onActivateTrial = {
                accountViewModel.activateReferralTrial(
                    onLoggedOut = authViewModel::signOutAfterLink,
                )
            },
        )
    }
}
