/*
 * Confirm action for the cancel-subscription prompt: it clears the shared showCancelConfirm flag
 * first, then runs onCancelSubscription.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CancelConfirmDismissAndCancel(
    private val onCancelSubscription: () -> Unit,
    private val showCancelConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCancelConfirm.value = false
        onCancelSubscription()
    }
}
