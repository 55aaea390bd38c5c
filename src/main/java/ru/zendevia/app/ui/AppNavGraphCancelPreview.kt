/*
 * A suspending callback that returns the cancel preview text from the account view model, so it
 * must be called from a coroutine.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

internal class AppNavGraphCancelPreview(
    private val accountViewModel: AccountViewModel
) : suspend () -> String {
    override suspend fun invoke(): String {
        return this.accountViewModel.cancelPreviewText()
    }
}
