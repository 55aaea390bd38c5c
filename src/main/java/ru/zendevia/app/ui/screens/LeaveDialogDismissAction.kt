/*
 * Sets the shared showLeaveDialog flag to false and does nothing else, so no save or back callback
 * runs.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Просто закрывает диалог выхода.
 */
internal class LeaveDialogDismissAction(
    private val showLeaveDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLeaveDialog.value = false
    }
}
