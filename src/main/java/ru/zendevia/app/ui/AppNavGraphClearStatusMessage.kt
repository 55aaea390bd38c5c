/*
 * Clears the account status message by delegating to the account view model, without taking any
 * input.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

internal class AppNavGraphClearStatusMessage(
    private val accountViewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        this.accountViewModel.clearStatusMessage()
    }
}
