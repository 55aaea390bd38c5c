/*
 * Applies the same popUpTo and single-top settings as HomeSingleTopOptions, as a separate object.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

// Снять стек до главной и не дублировать экран наверху стека.
internal object OpenSectionOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        // The route is a literal string, so it must track Routes.HOME.
        options.popUpTo("home")
        options.launchSingleTop = true
    }
}

/** Opens a menu section: the stack goes back to home first, so back from a section leads home. */
internal fun openSection(nav: NavHostController, route: String) {
    nav.navigate(route, OpenSectionOptions)
}
