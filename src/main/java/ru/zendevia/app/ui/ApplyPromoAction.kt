/*
 * A no-argument callback object that asks AccountViewModel to apply the promo code.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

class ApplyPromoAction(
    private val accountViewModel: AccountViewModel,
) : () -> Unit {
    override fun invoke() {
        accountViewModel.applyPromo()
    }
}
