/*
 * Draws the top-bar back-arrow button and wires its click to a back action.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsScreenTopBarNav(
    private val hasChanges: Boolean,
    private val showLeaveDialog: MutableState<Boolean>,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Keyed on all three inputs, so the action is rebuilt when hasChanges flips rather than
        // keeping a stale value.
        val backAction = remember(hasChanges, showLeaveDialog, onBack) {
            SettingsScreenBackAction(hasChanges, onBack, showLeaveDialog)
        }
        IconButton(onClick = backAction) { ArrowBack() }
    }
}
