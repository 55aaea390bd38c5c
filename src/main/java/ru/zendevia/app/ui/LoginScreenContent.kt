/*
 * Binds the login destination to AuthViewModel by collecting its form state flow and passing every
 * user action to the screen as a method reference, so the screen has no logic of its own. The auth
 * message comes from the shared authState only while that state is AuthUiState.LoggedOut; any
 * other state gives null.
 */
package ru.zendevia.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel
import ru.zendevia.app.ui.screens.LoginScreen

internal class LoginScreenContent(
    private val authViewModel: AuthViewModel,
    private val authState: State<AuthUiState>,
    private val navController: NavHostController,
) : AnimatedContentScopeComposable {
    @Composable
    override fun AnimatedContentScope.Compose(backStackEntry: NavBackStackEntry) {
        val formState by authViewModel.formState.collectAsState()
        // authState is read through its value during composition, so a change to it recomposes
        // this content even though it comes in as a constructor field.
        LoginScreen(
            form = formState,
            authMessage = (authState.value as? AuthUiState.LoggedOut)?.message,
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
