package ru.zendevia.app.ui

import androidx.navigation.NavHostController

/**
 * Action: вернуться на предыдущий экран NavController'а.
 */
class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        // popBackStack returns false when nothing can be popped. That result is ignored here.
        navController.popBackStack()
    }
}
