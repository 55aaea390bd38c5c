/*
 * Function object that reloads referral info from the account view model on every call.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

class ReferralInfoRefresh(private val accountViewModel: AccountViewModel) : () -> Unit {
    override fun invoke() {
        accountViewModel.loadReferralInfo()
    }
}
