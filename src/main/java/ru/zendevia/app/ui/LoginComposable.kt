/*
 * Renders the login destination by giving LoginScreen the view model's form state and the auth
 * phase, and sending each user action straight to a matching AuthViewModel handler. The form flow
 * and the auth State are read during composition, so a change in either recomposes the screen with
 * fresh values. Back navigation pops the back stack.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.ui.screens.LoginScreen

/**
 * The auth State is passed in rather than taken from authViewModel, and this class only reads it.
 */
private class LoginComposable(
    private val authViewModel: AuthViewModel,
    private val authState: State<AuthUiState>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // collectAsState keeps the form flow collected while this destination stays in
        // composition, so every new form value triggers recomposition.
        val formState = authViewModel.formState.collectAsState()
        // Reading value here records the read, so a later auth phase change recomposes this
        // destination; any phase other than LoggedOut yields a null message.
        val authPhase = authState.value
        LoginScreen(
            form = formState.value,
            // Сообщение показывается только в состоянии LoggedOut
            authMessage = (authPhase as? AuthUiState.LoggedOut)?.message,
            onBack = { navController.popBackStack() },
            onEmailChange = authViewModel::onEmailChange,
            onCodeChange = authViewModel::onCodeChange,
            onReferralCodeChange = authViewModel::onReferralCodeChange,
            onSendCode = authViewModel::submitEmail,
            onVerify = authViewModel::submitCode,
            onChangeEmail = authViewModel::backToEmailStep,
            onResendCode = authViewModel::resendCode,
            onRestore = authViewModel::restoreAccount,
            onRequestCreateNew = authViewModel::askCreateNew,
            onConfirmCreateNew = authViewModel::confirmCreateNew,
            onCancelDeletedStep = authViewModel::backToDeletedStep,
        )
    }
}
