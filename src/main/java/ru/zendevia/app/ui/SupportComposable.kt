/*
 * Renders the support form destination from SupportViewModel's form state plus the shared auth
 * phase, and routes edits, screenshot actions and submission to the view model. Login status is
 * worked out once per composition and used both for the screen and for submit.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.support.SupportViewModel
import ru.zendevia.app.ui.screens.SupportScreen

private class SupportComposable(
    private val supportViewModel: SupportViewModel,
    private val authState: State<AuthUiState>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val formState = supportViewModel.formState.collectAsState()
        // Any auth phase other than LoggedIn counts as logged out here.
        val loggedIn = authState.value is AuthUiState.LoggedIn
        // onSubmit captures loggedIn from this composition, so submit gets the same login status
        // the screen was drawn with; an auth change first recomposes, and only then does submit
        // see the new value.
        SupportScreen(
            state = formState.value,
            isLoggedIn = loggedIn,
            onEmailChange = supportViewModel::onEmailChange,
            onCategoryChange = supportViewModel::onCategoryChange,
            onMessageChange = supportViewModel::onMessageChange,
            onSubmit = { supportViewModel.submit(loggedIn) },
            onBack = { navController.popBackStack() },
            onAddShots = supportViewModel::addShots,
            onRemoveShot = supportViewModel::removeShot,
            onShotLimit = supportViewModel::onShotLimit,
        )
    }
}
