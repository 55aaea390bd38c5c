/*
 * Forwards each promo-code text change, unchanged, to AccountViewModel as a (String) -> Unit
 * callback object.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

class PromoInputChangeHandler(
    private val accountViewModel: AccountViewModel,
) : (String) -> Unit {
    override fun invoke(promo: String) {
        accountViewModel.onPromoInputChange(promo)
    }
}
