/*
 * Renders the About destination. AboutScreen gets a back callback that pops the stack and a link
 * callback that opens URLs with the injected UriHandler. Both callbacks are recreated on each
 * composition and hold no state of their own.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.ui.screens.AboutScreen

internal class AboutContent(
    private val navController: NavHostController,
    private val siteUriHandler: UriHandler,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AboutScreen(
            onBack = AboutBackAction(navController),
            onOpenLink = OpenSiteUrlAction(siteUriHandler),
        )
    }
}
