/*
 * Drawer click handler that closes the drawer through closeDrawer, then gives the site's privacy
 * page address and the supplied UriHandler to openUrl.
 */
package ru.zendevia.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.ui.platform.UriHandler

import kotlinx.coroutines.CoroutineScope

internal class PrivacyDrawerAction(
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val siteUriHandler: UriHandler,
) : () -> Unit {
    override fun invoke() {
        closeDrawer(drawerScope, drawerState)
        openUrl(siteUriHandler, "https://app-site.example/privacy/")
    }
}
