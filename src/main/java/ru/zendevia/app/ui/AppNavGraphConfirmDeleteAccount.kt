/*
 * Confirms account deletion with the text the user entered.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

internal class AppNavGraphConfirmDeleteAccount(
    private val accountViewModel: AccountViewModel
) : (String) -> Unit {
    override fun invoke(
        confirmation: String
    ) {
        // The confirmation string is passed through unchanged, so any check of its content is left
        // to the view model.
        this.accountViewModel.confirmDeleteAccount(
            confirmation = confirmation
        )
    }
}
