package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * A destination body; the route table draws it with `with(content) { Compose(entry) }` inside the
 * destination's composable block.
 */
internal interface AnimatedContentScopeComposable {
    @Composable
    fun AnimatedContentScope.Compose(backStackEntry: NavBackStackEntry)
}
