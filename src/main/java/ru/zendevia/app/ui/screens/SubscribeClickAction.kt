/*
 * Passes the selected period's apiValue to onSubscribeClicked. The shared state is read at each
 * click, so the latest radio or row choice is used.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SubscribeClickAction(
    private val onSubscribeClicked: (String) -> Unit,
    private val selectedPeriod: MutableState<SubscriptionPeriod>,
) : () -> Unit {
    override fun invoke() {
        onSubscribeClicked(selectedPeriod.value.apiValue)
    }
}
