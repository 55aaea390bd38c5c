/*
 * Invoking it on a navigation argument builder sets that argument's type to string.
 */
package ru.zendevia.app.ui

import androidx.navigation.NavType

private object StringArgumentType {
    operator fun invoke(navArgument: androidx.navigation.NavArgumentBuilder) {
        navArgument.type = NavType.StringType
    }
}
