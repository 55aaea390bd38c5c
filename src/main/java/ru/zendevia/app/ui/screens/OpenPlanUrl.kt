/*
 * Opens the URL that planUrl builds from the selected period's apiValue. The selection is read on
 * each tap, not when this is constructed.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

internal class OpenPlanUrl(
    private val uriHandler: UriHandler,
    private val selectedPeriod: MutableState<SubscriptionPeriod>,
) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri(planUrl(selectedPeriod.value.apiValue))
    }
}
