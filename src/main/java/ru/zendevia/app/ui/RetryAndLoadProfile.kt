/*
 * Function object that reloads config through the auth view model first, then reloads the account
 * profile.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthViewModel

class RetryAndLoadProfile(private val authViewModel: AuthViewModel, private val accountViewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        authViewModel.retryLoadConfig()
        accountViewModel.loadProfile()
    }
}
