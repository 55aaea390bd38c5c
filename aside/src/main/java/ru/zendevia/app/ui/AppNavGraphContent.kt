/*
 * Builds the app's navigation graph, with one destination for each constant in Routes, each one
 * showing a screen. The caller creates every view model and state holder and passes them in. Each
 * screen gets only the ones it uses. State arrives as Compose State objects, not plain values, so
 * a screen that reads them recomposes when they change. Screens that get the same view model share
 * it; for example, home, premium, subscription and referral all get one accountViewModel instance.
 * Every screen gets the same navController, so all moves between routes go through the single back
 * stack held here.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineScope
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.account.ProfileUiState
import ru.zendevia.app.account.PromoUiState
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.support.SupportViewModel
import ru.zendevia.app.support.TicketsViewModel
import ru.zendevia.app.vpn.ServerTier
import ru.zendevia.app.vpn.VpnViewModel

/**
 * NavHost со всеми маршрутами приложения; направление раскладки принудительно слева направо.
 */
@Composable
internal fun AppNavGraphContent(
    navController: NavHostController,
    accountViewModel: AccountViewModel,
    authState: androidx.compose.runtime.State<AuthUiState>,
    subscription: androidx.compose.runtime.State<SubscriptionStatus>,
    profileState: androidx.compose.runtime.State<ProfileUiState>,
    connectionState: androidx.compose.runtime.State<VpnConnectionState>,
    selectedTier: androidx.compose.runtime.State<ServerTier>,
    isReady: androidx.compose.runtime.State<Boolean>,
    haptic: HapticFeedback,
    vpnViewModel: VpnViewModel,
    onRequestConnect: () -> Unit,
    drawerScope: CoroutineScope,
    drawerState: DrawerState,
    pendingPremiumAfterLogin: MutableState<Boolean>,
    accountStatusMessage: androidx.compose.runtime.State<String>,
    promoState: androidx.compose.runtime.State<PromoUiState>,
    context: android.content.Context,
    authViewModel: AuthViewModel,
    purchasesEnabled: androidx.compose.runtime.State<Boolean>,
    supportViewModel: SupportViewModel,
    ticketsViewModel: TicketsViewModel
) {
    // Because of this provider, every screen inside the NavHost sees a left-to-right layout
    // direction, even when the device locale is right-to-left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The graph opens on HOME. Forward and back (pop) moves use the same fade in and fade out.
        NavHost(
                navController = navController,
                startDestination = Routes.HOME,
                enterTransition = { fadeIn() },
                exitTransition = { fadeOut() },
                popEnterTransition = { fadeIn() },
                popExitTransition = { fadeOut() },
            ) {
                // Home gets the most inputs. It also gets the drawer's scope and state and the
                // onRequestConnect callback, so the caller decides what a connect request does.
                composable(Routes.HOME) {
                    HomeScreen(
                        accountViewModel = accountViewModel,
                        authState = authState,
                        subscription = subscription,
                        profileState = profileState,
                        connectionState = connectionState,
                        selectedTier = selectedTier,
                        isReady = isReady,
                        haptic = haptic,
                        vpnViewModel = vpnViewModel,
                        onRequestConnect = onRequestConnect,
                        drawerScope = drawerScope,
                        drawerState = drawerState,
                        navController = navController,
                    )
                }
                // The server choice screen gets the same selectedTier State and vpnViewModel as
                // home. A tier chosen here is visible on home when the user goes back.
                composable(Routes.SERVER_CHOICE) {
                    ServerChoiceScreen(
                        selectedTier = selectedTier,
                        navController = navController,
                        vpnViewModel = vpnViewModel,
                        subscription = subscription,
                    )
                }
                // pendingPremiumAfterLogin is a MutableState owned by the caller. Anything the
                // gate screen writes to it stays after this destination leaves the back stack.
                composable(Routes.PREMIUM_GATE) {
                    PremiumGateScreen(
                        navController = navController,
                        pendingPremiumAfterLogin = pendingPremiumAfterLogin,
                    )
                }
                composable(Routes.PREMIUM) {
                    PremiumScreen(
                        accountViewModel = accountViewModel,
                        accountStatusMessage = accountStatusMessage,
                        promoState = promoState,
                        authState = authState,
                        profileState = profileState,
                        navController = navController,
                        context = context,
                    )
                }
                // Only this destination gets both purchasesEnabled and authViewModel.
                composable(Routes.MY_SUBSCRIPTION) {
                    MySubscriptionScreen(
                        accountViewModel = accountViewModel,
                        authViewModel = authViewModel,
                        profileState = profileState,
                        purchasesEnabled = purchasesEnabled,
                        accountStatusMessage = accountStatusMessage,
                        navController = navController,
                        context = context,
                    )
                }
                composable(Routes.REFERRAL) {
                    ReferralScreen(
                        accountViewModel = accountViewModel,
                        navController = navController,
                        context = context,
                    )
                }
                composable(Routes.LOGIN) {
                    LoginScreen(
                        authViewModel = authViewModel,
                        authState = authState,
                        navController = navController,
                    )
                }
                composable(Routes.FAQ) {
                    FaqScreen(navController = navController, context = context)
                }
                composable(Routes.SUPPORT) {
                    SupportScreen(
                        supportViewModel = supportViewModel,
                        authState = authState,
                        navController = navController,
                    )
                }
                // The list screen and the detail screen below get the same ticketsViewModel
                // instance, so they share its data.
                composable(Routes.TICKETS) {
                    TicketsScreen(ticketsViewModel = ticketsViewModel, navController = navController)
                }
                // The route holds a {ticketId} placeholder, declared as a string. Navigating to
                // "ticket_detail/42" stores ticketId = "42" in this destination's back-stack entry
                // arguments.
                composable(
                    route = Routes.TICKET_DETAIL,
                    arguments = listOf(navArgument("ticketId") { type = NavType.StringType }),
                ) {
                    // The lambda does not pass ticketId to TicketDetailScreen. The value stays
                    // only in the back-stack entry arguments.
                    TicketDetailScreen(ticketsViewModel = ticketsViewModel, navController = navController)
                }
            }
        }
}
