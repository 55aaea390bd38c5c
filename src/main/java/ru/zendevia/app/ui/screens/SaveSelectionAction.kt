/*
 * Saves without touching the leave dialog by passing the selection, read when the action runs, to
 * onSave.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SaveSelectionAction(
    private val onSave: (Set<String>) -> Unit,
    private val selection: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        onSave(selection.value)
    }
}
