/*
 * Behaves exactly like NavHostEnterNone: it ignores the transition scope and always returns
 * EnterTransition.None, so the destination enters unanimated.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

object NavHostEnterNone2 :
    (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition = EnterTransition.None
}
