/*
 * Returns EnterTransition.None for any scope, so a destination using it appears at once when
 * navigated to; one shared object serves all destinations.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

/** Screen transition: no animation. */
internal object AppNavEnterNone : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = EnterTransition.None
}
