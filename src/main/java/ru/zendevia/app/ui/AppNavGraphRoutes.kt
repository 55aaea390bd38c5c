/*
 * Registers every screen of the app's navigation host. Each string route maps to a composable that
 * gets only the view models, state holders and callbacks it needs. All routes share one
 * NavHostController, so screens change through it or through the openInside and openSection
 * helpers. Most values arrive as State or MutableState objects rather than plain values, so each
 * route reads the current value itself when it composes. The settings and excluded_apps routes
 * share one MutableState draft set, which settings clears after saving or when the user leaves.
 */
package ru.zendevia.app.ui

import android.content.Context
import android.view.View
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineScope
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.account.ProfileUiState
import ru.zendevia.app.account.PromoUiState
import ru.zendevia.app.auth.AccountGone
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.data.AnnouncementDto
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.support.SupportViewModel
import ru.zendevia.app.support.TicketsViewModel
import ru.zendevia.app.ui.screens.DevicesScreen
import ru.zendevia.app.ui.screens.FaqScreen
import ru.zendevia.app.ui.screens.SettingsScreen
import ru.zendevia.app.vpn.ServerTier
import ru.zendevia.app.vpn.VpnViewModel

/**
 * The same instances are handed to every destination that takes them, so a change made through a
 * view model or state holder on one screen is seen by the others.
 */
internal fun NavGraphBuilder.appNavGraphRoutes(
    accountViewModel: AccountViewModel,
    authState: State<AuthUiState>,
    subscription: State<SubscriptionStatus>,
    announcement: State<AnnouncementDto?>,
    accountGone: State<AccountGone?>,
    profileState: State<ProfileUiState>,
    connectionState: State<VpnConnectionState>,
    selectedTier: State<ServerTier>,
    isReady: State<Boolean>,
    vpnViewModel: VpnViewModel,
    view: View,
    onRequestConnect: () -> Unit,
    drawerScope: CoroutineScope,
    drawerState: DrawerState,
    navController: NavHostController,
    authViewModel: AuthViewModel,
    pendingPremiumAfterLoginState: MutableState<Boolean>,
    accountStatusMessage: State<String?>,
    promoState: State<PromoUiState>,
    context: Context,
    purchasesEnabled: State<Boolean>,
    pendingGift: MutableState<String?>,
    siteUriHandler: UriHandler,
    excludedAppsDraft: MutableState<Set<String>?>,
    supportViewModel: SupportViewModel,
    ticketsViewModel: TicketsViewModel,
) {
    // These route strings must match exactly the strings used with navigate, openInside and
    // openSection. A wrong name fails only when navigation runs, not at compile time.
    composable("home") {
        HomeRouteContent(
            accountViewModel = accountViewModel,
            authState = authState,
            subscription = subscription,
            announcement = announcement,
            accountGone = accountGone,
            profileState = profileState,
            connectionState = connectionState,
            selectedTier = selectedTier,
            isReady = isReady,
            vpnViewModel = vpnViewModel,
            view = view,
            onRequestConnect = onRequestConnect,
            drawerScope = drawerScope,
            drawerState = drawerState,
            navController = navController,
            authViewModel = authViewModel,
        )(this, it)
    }
    composable("server_choice") {
        with(ServerChoiceDestination(
            selectedTier = selectedTier,
            navController = navController,
            vpnViewModel = vpnViewModel,
            subscription = subscription,
        )) { invoke(it) }
    }
    composable("premium_gate") {
        with(PremiumGateDestination(
            navController = navController,
            pendingPremiumAfterLogin = pendingPremiumAfterLoginState,
        )) { invoke(it) }
    }
    composable("premium") {
        AppNavGraphPremiumRoute(
            accountViewModel = accountViewModel,
            accountStatusMessage = accountStatusMessage,
            promoState = promoState,
            authState = authState,
            profileState = profileState,
            navController = navController,
            context = context,
        )(this, it)
    }
    composable("my_subscription") {
        AccountSubscriptionContent(
            backStackEntry = it,
            accountViewModel = accountViewModel,
            authViewModel = authViewModel,
            vpnViewModel = vpnViewModel,
            profileState = profileState,
            purchasesEnabled = purchasesEnabled,
            accountStatusMessage = accountStatusMessage,
            pendingGift = pendingGift,
            navController = navController,
            context = context,
        )
    }
    composable("referral") {
        with(ReferralScreenContent(
            accountViewModel = accountViewModel,
            navController = navController,
            siteUriHandler = siteUriHandler,
            authViewModel = authViewModel,
        )) { Compose(it) }
    }
    // The devices of the subscription, opened from the referral screen.
    composable("devices") {
        DevicesScreen(
            state = profileState.value,
            statusMessage = accountStatusMessage.value,
            onBack = PopBackStackAction(navController),
            onRemoveDevice = accountViewModel::removeDevice,
            onPurchaseAddonSlot = {
                accountViewModel.requestAddonSlotPaymentLink { url -> openInCustomTab(context, url) }
            },
        )
    }
    composable("login") {
        with(LoginScreenContent(
            authViewModel = authViewModel,
            authState = authState,
            navController = navController,
        )) { Compose(it) }
    }
    // Back pops a single entry and returns to whichever screen opened the FAQ. The contact action
    // leads to the support route registered below.
    composable("faq") {
        FaqScreen(
            onBack = { navController.popBackStack() },
            onOpenLink = { url -> siteUriHandler.openUri(url) },
            onOpenContact = { openInside(navController, "support") },
        )
    }
    composable("settings") {
        // collectAsState collects only while this destination is composed, and the settings screen
        // recomposes when these view model flows emit.
        val russianDirect by vpnViewModel.russianDirect.collectAsState()
        val excludedApps by vpnViewModel.excludedApps.collectAsState()
        val subscriptionValue by vpnViewModel.subscription.collectAsState()
        // CONNECTING counts as active too, so a tunnel that is still coming up is treated the same
        // as a live one.
        val connected = connectionState.value == VpnConnectionState.CONNECTED ||
            connectionState.value == VpnConnectionState.CONNECTING
        SettingsScreen(
            premiumActive = subscriptionValue.isPremium,
            onOpenPremium = { openSection(navController, "premium") },
            russianDirect = russianDirect,
            excludedApps = excludedApps,
            excludedDraft = excludedAppsDraft.value,
            vpnActive = connected,
            onSave = { rd, ex ->
                vpnViewModel.applyConnectionSettings(rd, ex)
                excludedAppsDraft.value = null
            },
            onOpenExcludedApps = { openInside(navController, "excluded_apps") },
            onBack = {
                excludedAppsDraft.value = null
                navController.popBackStack()
            },
        )
    }
    // This route gets the MutableState itself, not its value, so it can replace the draft that
    // settings reads when the user comes back.
    composable("excluded_apps") {
        ExcludedAppsContent(
            vpnViewModel = vpnViewModel,
            excludedAppsDraft = excludedAppsDraft,
            navController = navController,
        )(this, it)
    }
    composable("about") {
        AboutContent(
            navController = navController,
            siteUriHandler = siteUriHandler,
        )(this, it)
    }
    composable("support") {
        SupportRouteContent(
            supportViewModel = supportViewModel,
            authState = authState,
            navController = navController,
        )(this, it)
    }
    composable("tickets") {
        TicketsRouteContent(
            ticketsViewModel = ticketsViewModel,
            navController = navController,
        )(this, it)
    }
    // The id is declared as a string, so any path segment is accepted as is. For example,
    // ticket_detail/42 yields the string "42", and nothing is converted to a number.
    composable(
        route = "ticket_detail/{ticketId}",
        arguments = listOf(navArgument("ticketId") { type = NavType.StringType }),
    ) {
        TicketDetailContent(
            ticketsViewModel = ticketsViewModel,
            navController = navController,
        )(this, it)
    }
}
