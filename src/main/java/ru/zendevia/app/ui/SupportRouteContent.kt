/*
 * Renders the support form route. It reads the form from SupportViewModel and the login status
 * from the auth state, then passes both to SupportScreen with callbacks that forward field edits,
 * screenshot changes, submission and back navigation.
 */
package ru.zendevia.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.support.SupportViewModel

internal class SupportRouteContent(
    private val supportViewModel: SupportViewModel,
    private val authState: State<AuthUiState>,
    private val navController: androidx.navigation.NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: androidx.compose.animation.AnimatedContentScope,
        navBackStackEntry: androidx.navigation.NavBackStackEntry,
    ) {
        // collectAsState subscribes to formState, so each new form value recomposes the screen.
        val state by supportViewModel.formState.collectAsState()
        // This is re-read on every recomposition, and any AuthUiState other than LoggedIn counts
        // as logged out; the submit lambda captures the value from the same composition that drew
        // the screen.
        val isLoggedIn = authState.value is AuthUiState.LoggedIn
        ru.zendevia.app.ui.screens.SupportScreen(
            state = state,
            isLoggedIn = isLoggedIn,
            onEmailChange = EmailChangeHandler(supportViewModel),
            onCategoryChange = CategoryChangeHandler(supportViewModel),
            onMessageChange = supportViewModel::onMessageChange,
            onSubmit = { supportViewModel.submit(isLoggedIn) },
            onBack = { navController.popBackStack() },
            onAddShots = supportViewModel::addShots,
            onRemoveShot = supportViewModel::removeShot,
            onShotLimit = supportViewModel::onShotLimit,
        )
    }
}
