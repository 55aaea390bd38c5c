/*
 * Hides the leave dialog, then passes the current selection to onSave.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Закрывает диалог выхода и сохраняет выбор.
 */
internal class LeaveDialogSaveAction(
    private val onSave: (Set<String>) -> Unit,
    private val showLeaveDialog: MutableState<Boolean>,
    private val selection: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        showLeaveDialog.value = false
        // The selection is read when the action runs, so the latest set is saved.
        onSave(selection.value)
    }
}
