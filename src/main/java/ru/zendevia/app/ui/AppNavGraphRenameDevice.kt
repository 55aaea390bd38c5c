/*
 * Forwards a device rename to the account view model unchanged.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.account.AccountViewModel

internal class AppNavGraphRenameDevice(
    private val accountViewModel: AccountViewModel
) : (String, String) -> Unit {
    override fun invoke(
        deviceId: String,
        name: String
    ) {
        // Both parameters are Strings, so swapping the id and the name would still compile. The
        // named arguments keep them in the right order.
        this.accountViewModel.renameDevice(
            deviceId = deviceId,
            name = name
        )
    }
}
