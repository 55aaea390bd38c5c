/*
 * Hosts the FAQ screen as a navigation destination, turning its back, link and contact callbacks
 * into a back-stack pop, a call to openUrl and a SupportOpenInside built on the same controller.
 */
package ru.zendevia.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.ui.screens.FaqScreen

private class FaqComposable(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The Context captured at construction is reused for every link tap, so each URL the
        // screen reports is passed to openUrl with that context.
        FaqScreen(
            onBack = navController::popBackStack,
            onOpenLink = { url -> openUrl(context, url) },
            onOpenContact = SupportOpenInside(navController),
        )
    }
}
