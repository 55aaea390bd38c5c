package ru.zendevia.app.ui

import androidx.navigation.NavHostController

/**
 * Action: вернуться на предыдущий экран NavController'а.
 */
class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        // When nothing can be popped, popBackStack returns false and the result is ignored.
        navController.popBackStack()
    }
}
