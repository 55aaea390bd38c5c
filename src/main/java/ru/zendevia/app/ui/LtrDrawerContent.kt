/*
 * Builds the side menu's drawer sheet as an object whose invoke draws it (the drawer's content
 * lambda calls it). It holds the states, controllers and view models the menu needs. On each
 * composition it reads the current auth, subscription and unread-ticket values and turns them into
 * flags for MenuDrawerContent. It also wires every menu entry to its own action object, built from
 * the shared drawer scope and drawer state plus that entry's extra dependencies.
 */
package ru.zendevia.app.ui

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.data.SubscriptionStatus
import ru.zendevia.app.ui.screens.MenuDrawerContent
import ru.zendevia.app.vpn.VpnViewModel

/** Содержимое бокового меню, всегда в LTR. */
class LtrDrawerContent(
    private val authState: State<AuthUiState>,
    private val subscription: State<SubscriptionStatus>,
    private val unreadTickets: State<Int>,
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navController: NavHostController,
    private val excludedAppsDraft: MutableState<Set<String>?>,
    private val siteUriHandler: UriHandler,
    private val context: Context,
    private val authViewModel: AuthViewModel,
    private val vpnViewModel: VpnViewModel,
) {
    /**
     * Reads authState, subscription and unreadTickets through .value during composition, so any
     * change to them recomposes this and rebuilds the flags and all eleven actions.
     * LoginOrLogoutDrawerAction gets the login status as a Boolean fixed at that moment. hasUnreadTickets
     * is true only for a positive count: 3 sets it, 0 does not.
     */
    @Composable
    operator fun invoke() {
        // Overrides the layout direction only inside this block, so the sheet and the menu lay out
        // left-to-right whatever direction the enclosing composition provides.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // RectangleShape gives the sheet square corners instead of the sheet's default shape.
            ModalDrawerSheet(
                drawerShape = RectangleShape,
                content = {
                    MenuDrawerContent(
                        isLoggedIn = authState.value is AuthUiState.LoggedIn,
                        isPremium = subscription.value.isPremium,
                        onOpenSubscription = SubscriptionDrawerAction(drawerScope, drawerState, authState, navController),
                        onOpenAbout = AboutDrawerAction(drawerScope, drawerState, navController),
                        onOpenTariffs = PremiumDrawerAction(drawerScope, drawerState, navController),
                        onOpenSettings = SettingsDrawerAction(drawerScope, drawerState, excludedAppsDraft, navController),
                        onOpenSupport = SupportDrawerAction(drawerScope, drawerState, navController),
                        onOpenTickets = TicketsDrawerAction(drawerScope, drawerState, navController),
                        onOpenReferral = ReferralDrawerAction(drawerScope, drawerState, navController),
                        onOpenTerms = TermsDrawerAction(drawerScope, drawerState, siteUriHandler),
                        onOpenPrivacyPolicy = PrivacyDrawerAction(drawerScope, drawerState, siteUriHandler),
                        onOpenFaq = FaqDrawerAction(drawerScope, drawerState, navController),
                        onLoginOrLogout = LoginOrLogoutDrawerAction(authState.value is AuthUiState.LoggedIn, context, authViewModel, vpnViewModel, drawerScope, drawerState, navController),
                        hasUnreadTickets = unreadTickets.value > 0,
                    )
                },
            )
        }
    }
}
