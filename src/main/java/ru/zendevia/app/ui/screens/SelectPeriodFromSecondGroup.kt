package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectPeriodFromSecondGroup(
    private val period: SubscriptionPeriod,
    private val selectedPeriod: MutableState<SubscriptionPeriod>,
) : () -> Unit {
    /**
     * Picking here replaces any period chosen in the first group, and vice versa.
     */
    override fun invoke() {
        selectedPeriod.value = period
    }
}
