/*
 * Resets the gift state in the account view model.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

internal class AppNavGraphResetGiftState(
    private val accountViewModel: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        this.accountViewModel.resetGiftState()
    }
}
