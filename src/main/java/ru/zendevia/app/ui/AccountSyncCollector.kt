/*
 * Handles each emitted string, whatever its value, by asking the auth view model to refresh the
 * account. It then checks the current auth state and loads the profile only when that state is
 * LoggedIn.
 */
package ru.zendevia.app.ui

import kotlinx.coroutines.flow.FlowCollector

import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthUiState
import ru.zendevia.app.auth.AuthViewModel

private class AccountSyncCollector(
    private val authViewModel: AuthViewModel,
    private val accountViewModel: AccountViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        authViewModel.refreshAccount()
        if (authViewModel.authState.value is AuthUiState.LoggedIn) {
            accountViewModel.loadProfile()
        }
    }
}
