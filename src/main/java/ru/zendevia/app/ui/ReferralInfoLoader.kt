/*
 * Suspend function object run in a coroutine scope: it clears the trial message first, then loads
 * referral info.
 */
package ru.zendevia.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.zendevia.app.account.AccountViewModel

class ReferralInfoLoader(private val accountViewModel: AccountViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        accountViewModel.clearTrialMessage()
        accountViewModel.loadReferralInfo()
    }
}
