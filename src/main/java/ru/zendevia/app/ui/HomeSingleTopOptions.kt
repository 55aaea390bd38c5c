/*
 * A NavOptionsBuilder lambda that a navigate call can pass to clear the stack back to home.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

// Снять стек до главной и не дублировать экран наверху стека.
internal object HomeSingleTopOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        // inclusive is left at its default of false, so "home" itself stays on the stack.
        options.popUpTo("home")
        options.launchSingleTop = true
    }
}

/** The same as openSection(nav, route), called on the controller. */
internal fun NavHostController.openSection(route: String) {
    navigate(route, HomeSingleTopOptions)
}
