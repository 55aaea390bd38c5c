package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectPeriodFromRadio(
    private val period: SubscriptionPeriod,
    private val selectedPeriod: MutableState<SubscriptionPeriod>,
) : () -> Unit {
    /**
     * Picking here replaces any period chosen by a tap on the row, and vice versa.
     */
    override fun invoke() {
        selectedPeriod.value = period
    }
}
