/*
 * Behaves exactly like NavHostExitNone: it ignores the transition scope and always returns
 * ExitTransition.None, so the destination exits unanimated.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

object NavHostExitNone2 :
    (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = ExitTransition.None
}
