/*
 * Saves the draft settings and leaves the screen: hides the leave dialog, passes the
 * Russian-direct flag and app set to onApply, then calls onBack.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenApplyAndLeave(
    private val onApply: (Boolean, Set<String>) -> Unit,
    private val draftApps: Set<String>,
    private val onBack: () -> Unit,
    private val showLeaveDialog: MutableState<Boolean>,
    private val draftRussianDirect: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLeaveDialog.value = false
        onApply(draftRussianDirect.value, draftApps)
        onBack()
    }
}
