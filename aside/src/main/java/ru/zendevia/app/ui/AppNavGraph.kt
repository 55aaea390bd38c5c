/*
 * Hosts the app's screens in a navigation graph inside a modal drawer and connects them to the
 * auth, VPN, account and support view models. State from the view models is collected once here
 * and passed down to each destination as plain values. Two effects react to the auth state: on
 * login, one passes the user's credentials to the VPN model, loads the profile and continues a
 * premium connect that was interrupted by the login screen; the other handles a referral link once
 * the auth state is no longer loading. The premium connect flag connects the home screen's connect
 * button to that login effect.
 */
package ru.zendevia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.support.SupportViewModel
import ru.zendevia.app.support.TicketsViewModel
import ru.zendevia.app.vpn.ServerTier
import ru.zendevia.app.vpn.VpnViewModel

/**
 * The controller defaults to one remembered for this composition. A non-null referralFromLink is
 * consumed once, and onReferralLinkHandled is called so the caller can clear it.
 */
@Composable
fun AppNavGraph(
    authViewModel: AuthViewModel,
    vpnViewModel: VpnViewModel,
    accountViewModel: AccountViewModel,
    supportViewModel: SupportViewModel,
    ticketsViewModel: TicketsViewModel,
    controller: NavHostController = rememberNavController(),
    onRequestConnect: () -> Unit,
    referralFromLink: String? = null,
    onReferralLinkHandled: () -> Unit = {},
) {
    // Every change of authState recomposes the graph, re-runs both effects below and recomputes
    // the NavHost start destination.
    val authState by authViewModel.authState.collectAsState()
    val haptic = LocalHapticFeedback.current
    val connectionState by vpnViewModel.connectionState.collectAsState()
    val selectedTier by vpnViewModel.selectedTier.collectAsState()
    val subscription by vpnViewModel.subscription.collectAsState()
    val isReady by vpnViewModel.isReady.collectAsState()
    val profileState by accountViewModel.profileState.collectAsState()
    val accountMessage by accountViewModel.statusMessage.collectAsState()
    val purchasesEnabled by accountViewModel.purchasesEnabled.collectAsState()
    val promoState by accountViewModel.promoState.collectAsState()

    // Keyed on Unit, so the purchases flag is loaded once each time this composable enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        accountViewModel.loadPurchasesEnabled()
    }

    val backStackEntry by controller.currentBackStackEntryAsState()
    // Null until the NavHost has a back stack entry; the effects below compare it with "login".
    val currentRoute = backStackEntry?.destination?.route

    val context = LocalContext.current
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Set when a premium connect was requested before login; resumed once the user is logged in.
    val pendingPremiumAfterLogin = remember { mutableStateOf(false) }

    // Runs on every auth state change, including the first composition when the user is already
    // logged in; in that case the route is not "login", so only the user and profile are set and
    // no navigation happens.
    LaunchedEffect(authState) {
        if (authState is AuthUiState.LoggedIn) {
            val loggedIn = authState as AuthUiState.LoggedIn
            vpnViewModel.setAuthenticatedUser(loggedIn.vlessUuid, loggedIn.subscription)
            accountViewModel.loadProfile()
            if (currentRoute == "login") {
                // The flag is set only by the home screen's premium connect when the user is not
                // logged in; it is cleared here before branching, so the resume happens at most
                // once.
                if (pendingPremiumAfterLogin.value) {
                    pendingPremiumAfterLogin.value = false
                    if (loggedIn.subscription.isPremium()) {
                        vpnViewModel.selectPremiumServer()
                        // Pops back to home and keeps it; the premium server is selected but no
                        // connection is started here, so the user still has to press connect.
                        controller.popBackStack("home", inclusive = false)
                    } else {
                        // The login entry is removed, so back from the premium screen goes to
                        // whatever was below login rather than to the login form again.
                        controller.navigate("premium") {
                            popUpTo("login") { inclusive = true }
                        }
                    }
                } else {
                    // An ordinary login without a pending premium request just leaves the login
                    // screen.
                    controller.popBackStack()
                }
            }
        }
    }

    // Keyed on both values so that a link arriving while auth is Loading returns early without
    // calling onReferralLinkHandled; the effect runs again when the auth state settles. For
    // example, Loading → LoggedOut stores the code in the login form, opens login, and then
    // reports the link as handled.
    LaunchedEffect(referralFromLink, authState) {
        val invite = referralFromLink ?: return@LaunchedEffect
        when (authState) {
            is AuthUiState.Loading -> return@LaunchedEffect
            is AuthUiState.LoggedOut -> {
                authViewModel.onReferralCodeChange(invite)
                // Checked so that a second login entry is not pushed on top of the one already
                // shown.
                if (currentRoute != "login") {
                    controller.navigate("login")
                }
            }
            is AuthUiState.LoggedIn -> {
                // A logged-in user cannot apply an invite, so the link only produces a long toast
                // saying invite codes apply to new accounts.
                Toast.makeText(
                    context,
                    "Код приглашения действует только для новых аккаунтов",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        onReferralLinkHandled()
    }

    // The drawer and all content under it are laid out right to left, which also puts the modal
    // drawer on the right edge.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = {
                ModalDrawerSheet(
                    drawerContainerColor = ColorSidebar,
                ) {
                    // Most callbacks close the drawer before navigating; the news link opens the
                    // URL first. The invite entry sends logged-in users to their account and
                    // everyone else to the premium screen.
                    DrawerContent(
                        onHome = {
                            closeDrawer(scope, drawerState)
                            controller.navigate("home") {
                                // Keeps a second home entry from being stacked when home is
                                // already on top.
                                launchSingleTop = true
                            }
                        },
                        onServers = {
                            closeDrawer(scope, drawerState)
                            controller.navigate("servers")
                        },
                        onSubscription = {
                            closeDrawer(scope, drawerState)
                            openSubscriptionScreen(controller, authState)
                        },
                        onSupport = {
                            closeDrawer(scope, drawerState)
                            controller.navigate("support")
                        },
                        onSettings = {
                            closeDrawer(scope, drawerState)
                            controller.navigate("settings")
                        },
                        onTelegram = {
                            openUrl(context, "https://news-channel.example")
                            closeDrawer(scope, drawerState)
                        },
                        onShareInvite = {
                            closeDrawer(scope, drawerState)
                            if (authState is AuthUiState.LoggedIn) {
                                controller.navigate("account")
                            } else {
                                controller.navigate("premium")
                            }
                        },
                        onLogin = {
                            closeDrawer(scope, drawerState)
                            controller.navigate("login")
                        },
                        authState = authState,
                        subscription = subscription,
                    )
                }
            },
        ) {
            // Logged-in users start at home and everyone else at login. Pushes and pops share the
            // same fades: 160 ms in and 120 ms out.
            NavHost(
                navController = controller,
                startDestination = if (authState is AuthUiState.LoggedIn) "home" else "login",
                modifier = Modifier.fillMaxSize(),
                enterTransition = { fadeIn(tween(160)) },
                exitTransition = { fadeOut(tween(120)) },
                popEnterTransition = { fadeIn(tween(160)) },
                popExitTransition = { fadeOut(tween(120)) },
            ) {
                composable("home") {
                    HomeScreen(
                        connectionState = connectionState,
                        selectedTier = selectedTier,
                        connectEnabled = isReady,
                        onConnectClick = {
                            when (selectedTier) {
                                // A free server needs no account, so the connect request goes
                                // straight to the caller.
                                ServerTier.FREE -> onRequestConnect()
                                ServerTier.PREMIUM -> when (authState) {
                                    is AuthUiState.LoggedIn -> if ((authState as AuthUiState.LoggedIn).subscription.isPremium()) {
                                        vpnViewModel.selectPremiumServer()
                                        onRequestConnect()
                                    } else {
                                        openSubscriptionScreen(controller, authState)
                                    }
                                    else -> {
                                        // Any state other than LoggedIn, Loading included, sets
                                        // the flag and opens login; the auth effect above finishes
                                        // the connect flow once login succeeds.
                                        pendingPremiumAfterLogin.value = true
                                        controller.navigate("login")
                                    }
                                }
                            }
                        },
                        onOpenDrawer = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            scope.launch { drawerState.open() }
                        },
                        onOpenServers = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            controller.navigate("servers")
                        },
                    )
                }
                // Choosing free keeps the list open, while choosing premium selects it and
                // returns. Neither path checks auth or subscription here.
                composable("servers") {
                    ServersScreen(
                        onBack = { controller.popBackStack() },
                        onSelectFree = { vpnViewModel.selectFreeServer() },
                        onSelectPremium = {
                            vpnViewModel.selectPremiumServer()
                            controller.popBackStack()
                        },
                    )
                }
                composable("support") {
                    SupportScreen(
                        onBack = { controller.popBackStack() },
                        onOpenTickets = { controller.navigate("tickets") },
                        onOpenTicket = { controller.navigate("ticket/$it") },
                        ticketsViewModel = ticketsViewModel,
                    )
                }
                composable("tickets") {
                    TicketsScreen(
                        onBack = { controller.popBackStack() },
                        onOpenTicket = { controller.navigate("ticket/$it") },
                        ticketsViewModel = ticketsViewModel,
                    )
                }
                composable("settings") {
                    // Reads the subscription flow again inside the destination rather than the
                    // value already collected above; both come from the same flow.
                    SettingsScreen(
                        status = vpnViewModel.subscription.collectAsState().value,
                        onBack = { controller.popBackStack() },
                    )
                }
                composable("login") {
                    LoginScreen(
                        authViewModel = authViewModel,
                        onBack = { controller.popBackStack() },
                    )
                }
                composable("premium") {
                    PremiumScreen(
                        onBack = { controller.popBackStack() },
                        onBuySubscription = {
                            accountViewModel.openBuySubscription { intent ->
                                if (intent != null) context.startActivity(intent)
                            }
                        },
                        onRedeemPromo = { code ->
                            accountViewModel.redeemPromo(code) {
                                // The server's message is shown and home is pushed onto the stack,
                                // so the premium screen stays below it.
                                Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                                controller.navigate("home")
                            }
                        },
                        onOpenBotWeb = { code ->
                            accountViewModel.openBotByPromo(code) { url ->
                                openInCustomTab(context, url)
                            }
                        },
                        subscription = subscription,
                        purchasesEnabled = purchasesEnabled,
                        promoState = promoState,
                    )
                }
                // Shown for the subscription drawer entry when the helper chooses it over the
                // premium screen; extending uses the same purchase intent as buying.
                composable("my_subscription") {
                    SubscriptionScreen(
                        status = subscription,
                        onBack = { controller.popBackStack() },
                        onExtendSubscription = {
                            accountViewModel.openBuySubscription { intent ->
                                if (intent != null) context.startActivity(intent)
                            }
                        },
                        purchasesEnabled = purchasesEnabled,
                    )
                }
                composable("account") {
                    AccountScreen(
                        accountState = profileState,
                        statusMessage = accountMessage,
                        subscription = subscription,
                        onBack = { controller.popBackStack() },
                        onRefresh = { accountViewModel.loadProfile() },
                    )
                }
                // The ticket id is a string path argument; if it is missing, the destination draws
                // nothing instead of opening an empty ticket.
                composable(
                    route = "ticket/{ticketId}",
                    arguments = listOf(navArgument("ticketId") { type = NavType.StringType }),
                ) { entry ->
                    val ticketId = entry.arguments?.getString("ticketId") ?: return@composable
                    TicketDetailScreen(
                        ticketId = ticketId,
                        onBack = { controller.popBackStack() },
                        ticketsViewModel = ticketsViewModel,
                    )
                }
            }
        }
    }
}
