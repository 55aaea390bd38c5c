/*
 * A no-argument callback object that asks AccountViewModel to clear the promo code.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

class ClearPromoAction(
    private val accountViewModel: AccountViewModel,
) : () -> Unit {
    override fun invoke() {
        accountViewModel.clearPromo()
    }
}
