/*
 * Sets the shared showCancelConfirm flag, which DismissCancelConfirm and
 * CancelConfirmDismissAndCancel set back to false.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowCancelConfirm(
    private val showCancelConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCancelConfirm.value = true
    }
}
