/*
 * Back handler that delegates to tryLeave with the captured change flag, back callback and dialog
 * state.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenBackAction(
    private val hasChanges: Boolean,
    private val onBack: () -> Unit,
    private val showLeaveDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = tryLeave(hasChanges, onBack, showLeaveDialog)
}
