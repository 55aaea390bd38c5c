/*
 * Starts the account deletion flow in the account view model. Confirming and resetting the flow
 * are separate callbacks.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

internal class AppNavGraphStartDeleteAccount(
    private val accountViewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        this.accountViewModel.startDeleteAccount()
    }
}
