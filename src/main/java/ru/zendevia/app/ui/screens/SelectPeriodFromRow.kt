package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectPeriodFromRow(
    private val period: SubscriptionPeriod,
    private val selectedPeriod: MutableState<SubscriptionPeriod>,
) : () -> Unit {
    /**
     * Does the same as the radio button's action; both write one shared selection.
     */
    override fun invoke() {
        selectedPeriod.value = period
    }
}
