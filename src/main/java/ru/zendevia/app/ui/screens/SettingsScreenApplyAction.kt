/*
 * Apply handler that passes the callback, the draft apps and both state holders to apply.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SettingsScreenApplyAction(
    private val onApply: (Boolean, Set<String>) -> Unit,
    private val draftApps: Set<String>,
    private val draftRussianDirect: MutableState<Boolean>,
    private val justApplied: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        apply(onApply, draftApps, draftRussianDirect, justApplied)
    }
}
