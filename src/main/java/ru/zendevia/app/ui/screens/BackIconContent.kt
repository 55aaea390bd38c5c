/*
 * Back button that passes its click to tryLeave, together with the stored change flag, back
 * callback and dialog state.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BackIconContent(
    private val hasChanges: Boolean,
    private val onBack: () -> Unit,
    private val showLeaveDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // hasChanges is fixed when this instance is built, not read on click.
        IconButton(
            onClick = { tryLeave(hasChanges, onBack, showLeaveDialog) },
            content = { ArrowBack() },
        )
    }
}
