/*
 * Returns EnterTransition.None for any scope, so the screen revealed by popping back appears at
 * once instead of animating in.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

internal object AppNavPopEnterNone : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = EnterTransition.None
}
