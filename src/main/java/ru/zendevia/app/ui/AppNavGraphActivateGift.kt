/*
 * Activates a gift code through the account view model, then retries loading the config.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel
import ru.zendevia.app.auth.AuthViewModel

internal class AppNavGraphActivateGift(
    private val accountViewModel: AccountViewModel,
    private val authViewModel: AuthViewModel
) : (String) -> Unit {
    override fun invoke(
        code: String
    ) {
        // The config retry runs only when activateGift invokes the then callback, not when this
        // call returns.
        this.accountViewModel.activateGift(
            code = code,
            then = {
                this.authViewModel.retryLoadConfig()
            }
        )
    }
}
