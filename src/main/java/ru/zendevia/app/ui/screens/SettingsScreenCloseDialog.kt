/*
 * Dismisses the leave-confirmation dialog by clearing its shared state flag.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenCloseDialog(private val showLeaveDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showLeaveDialog.value = false }
}
