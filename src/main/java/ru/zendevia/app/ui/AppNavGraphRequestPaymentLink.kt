/*
 * Requests a payment link for the chosen period and opens the resolved URL in a custom tab.
 */
package ru.zendevia.app.ui

import android.content.Context
import ru.zendevia.app.account.AccountViewModel

internal class AppNavGraphRequestPaymentLink(
    private val accountViewModel: AccountViewModel,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(
        period: String
    ) {
        // The tab is opened only when requestPaymentLink calls onLinkReady with the resolved URL. The
        // context captured at construction is the one used to open it.
        this.accountViewModel.requestPaymentLink(
            period = period,
            onLinkReady = { resolved: String ->
                openInCustomTab(
                    context = this.context,
                    url = resolved
                )
            }
        )
    }
}
