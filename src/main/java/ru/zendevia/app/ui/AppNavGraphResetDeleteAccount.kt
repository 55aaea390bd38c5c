/*
 * Resets the account deletion flow by delegating to the account view model, with no arguments.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

internal class AppNavGraphResetDeleteAccount(
    private val accountViewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        this.accountViewModel.resetDeleteAccount()
    }
}
