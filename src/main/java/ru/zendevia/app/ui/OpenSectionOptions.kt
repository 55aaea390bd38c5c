/*
 * Applies the same popUpTo and single-top settings as HomeSingleTopOptions, as a separate object.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavOptionsBuilder

// Снять стек до главной и не дублировать экран наверху стека.
private object OpenSectionOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // The route is a literal string, so it must track Routes.HOME.
        navigate.popUpTo("home")
        navigate.launchSingleTop = true
    }
}
