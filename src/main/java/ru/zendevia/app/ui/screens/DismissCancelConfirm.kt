/*
 * Dismiss action for the cancel prompt: it only clears the shared flag and cancels nothing.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissCancelConfirm(
    private val showCancelConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCancelConfirm.value = false
    }
}
