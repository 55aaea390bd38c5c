/*
 * Factory for the leave-dialog visibility state, so the dialog starts hidden.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SettingsScreenLeaveDialogState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
