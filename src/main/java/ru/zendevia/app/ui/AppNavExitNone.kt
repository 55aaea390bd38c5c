/*
 * Returns ExitTransition.None for any scope, so the screen left on forward navigation vanishes at
 * once; one shared object serves every destination.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

internal object AppNavExitNone : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): ExitTransition = ExitTransition.None
}
