package ru.zendevia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.UriHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.data.AnnouncementStore
import ru.zendevia.app.network.SiteLinks
import ru.zendevia.app.support.SupportViewModel
import ru.zendevia.app.support.TicketsViewModel
import ru.zendevia.app.vpn.VpnViewModel

/**
 * The app's shell: the side menu and the navigation host, starting at home. The state holders
 * made here are handed to the route table and the menu as State objects, so each screen reads the
 * current value itself.
 */
@Composable
fun AppNavGraph(
    authViewModel: AuthViewModel,
    vpnViewModel: VpnViewModel,
    accountViewModel: AccountViewModel,
    supportViewModel: SupportViewModel,
    ticketsViewModel: TicketsViewModel,
    onConnectRequested: () -> Unit,
    initialReferralCode: String?,
    onReferralConsumed: () -> Unit,
) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val drawerScope = rememberCoroutineScope()

    val authState = authViewModel.authState.collectAsState()
    val accountGone = authViewModel.accountGone.collectAsState()
    val subscription = vpnViewModel.subscription.collectAsState()
    val connectionState = vpnViewModel.connectionState.collectAsState()
    val selectedTier = vpnViewModel.selectedTier.collectAsState()
    val isReady = vpnViewModel.isReady.collectAsState()
    val profileState = accountViewModel.profileState.collectAsState()
    val promoState = accountViewModel.promoState.collectAsState()
    val purchasesEnabled = accountViewModel.purchasesEnabled.collectAsState()
    val accountStatusMessage = accountViewModel.statusMessage.collectAsState()
    val announcement = AnnouncementStore.current.collectAsState()
    val unreadTickets = ticketsViewModel.unreadCount.collectAsState()
    // Set when the premium server was chosen before login (the premium gate's login); the choice
    // is resumed once the user is logged in.
    val pendingPremiumAfterLoginState = remember { mutableStateOf(false) }
    // A gift code waiting for my_subscription to take it.
    val pendingGift = rememberSaveable { mutableStateOf<String?>(null) }
    // The excluded-apps choice made on excluded_apps that settings has not saved yet.
    val excludedAppsDraft = remember { mutableStateOf<Set<String>?>(null) }
    // Links to the site's pages open with the auto-login code (SiteLinks adds ?lc=).
    val siteUriHandler = remember(context, drawerScope) {
        object : UriHandler {
            override fun openUri(uri: String) = SiteLinks.open(context, drawerScope, uri)
        }
    }

    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    LaunchedEffect(Unit) {
        accountViewModel.loadPurchasesEnabled()
    }

    // Every resume reloads the profile and retries the config.
    DisposableEffect(lifecycleOwner, effect = AppNavGraphLifecycleEffect(lifecycleOwner, accountViewModel, authViewModel))

    // Every resume also fetches the server's announcement for home and the unread answers for the
    // menu's dot.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                drawerScope.launch { refreshAnnouncements(context) }
                ticketsViewModel.refreshUnread()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // A deleted or banned account loses Premium: the VPN goes back to the free server, as the
    // account-gone dialog tells.
    LaunchedEffect(accountGone.value) {
        if (accountGone.value != null) vpnViewModel.resetToFreeTier()
    }

    // Reruns on every auth state change. The route checks use the route read at the composition
    // that started this run, so they only act when login is on top.
    LaunchedEffect(authState.value) {
        val loggedIn = authState.value as? AuthUiState.LoggedIn ?: return@LaunchedEffect
        vpnViewModel.setAuthenticatedUser(loggedIn.vlessUuid, loggedIn.subscription)
        accountViewModel.loadProfile()
        ticketsViewModel.refreshUnread()
        if (currentRoute == "login") {
            // The flag is cleared before navigating, so a later LoggedIn emission won't repeat the
            // premium redirect.
            if (pendingPremiumAfterLoginState.value) {
                pendingPremiumAfterLoginState.value = false
                if (loggedIn.subscription.isPremium) {
                    // The user already has premium: the premium server is selected and the stack
                    // unwinds to home, keeping home itself.
                    vpnViewModel.selectPremiumServer()
                    navController.popBackStack("home", inclusive = false)
                } else {
                    // Without premium the user goes to the premium screen; login leaves the stack.
                    navController.navigate("premium") {
                        popUpTo("login") { inclusive = true }
                    }
                }
            } else {
                // A plain login returns to whatever screen opened it.
                navController.popBackStack()
            }
        }
    }

    // Keyed on both values, so a link that arrives while auth is Loading is handled once auth
    // resolves.
    LaunchedEffect(initialReferralCode, authState.value) {
        val invite = initialReferralCode ?: return@LaunchedEffect
        when (authState.value) {
            // Loading returns before onReferralConsumed, so the link stays pending.
            is AuthUiState.Loading -> return@LaunchedEffect
            is AuthUiState.LoggedOut -> {
                authViewModel.onReferralCodeChange(invite)
                // No second login entry when login is already showing.
                if (currentRoute != "login") {
                    navController.navigate("login")
                }
            }
            // Logged-in users get only a notice; the code is not applied to their account.
            is AuthUiState.LoggedIn -> Toast.makeText(
                context,
                "Код приглашения действует только для новых аккаунтов",
                Toast.LENGTH_LONG,
            ).show()
        }
        onReferralConsumed()
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            LtrDrawerContent(
                authState, subscription, unreadTickets, drawerScope, drawerState, navController,
                excludedAppsDraft, siteUriHandler, context, authViewModel, vpnViewModel,
            )()
        },
    ) {
        NavHost(
            navController = navController,
            startDestination = "home",
            enterTransition = AppNavEnterNone,
            exitTransition = AppNavExitNone,
            popEnterTransition = AppNavPopEnterNone,
            popExitTransition = AppNavPopExitNone,
        ) {
            appNavGraphRoutes(
                accountViewModel, authState, subscription, announcement, accountGone, profileState,
                connectionState, selectedTier, isReady, vpnViewModel, view, onConnectRequested,
                drawerScope, drawerState, navController, authViewModel, pendingPremiumAfterLoginState,
                accountStatusMessage, promoState, context, purchasesEnabled, pendingGift,
                siteUriHandler, excludedAppsDraft, supportViewModel, ticketsViewModel,
            )
        }
    }
}

/** Opens a screen on top of the current one, so back returns to it; not stacked twice. */
internal fun openInside(navController: NavHostController, route: String) {
    navController.navigate(route) { launchSingleTop = true }
}

/** Opens a site link through [siteUriHandler], which adds the auto-login code to site pages. */
internal fun openUrl(siteUriHandler: UriHandler, url: String) {
    siteUriHandler.openUri(url)
}

/**
 * The drawer closes instantly with no animation. The call does not wait, so the caller's
 * navigation happens right away.
 */
internal fun closeDrawer(scope: CoroutineScope, state: DrawerState) {
    scope.launch { state.snapTo(DrawerValue.Closed) }
}

internal fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * The URL opens in a Custom Tab instead of handing off to an external app.
 */
internal fun openInCustomTab(context: Context, url: String) {
    val intent = CustomTabsIntent.Builder().build()
    intent.launchUrl(context, Uri.parse(url))
}

/**
 * Logged-in users see their own subscription, and everyone else sees the premium offer.
 */
internal fun openSubscriptionScreen(
    authState: State<AuthUiState>,
    controller: NavHostController,
) {
    if (authState.value is AuthUiState.LoggedIn) {
        controller.navigate("my_subscription")
    } else {
        controller.navigate("premium")
    }
}
