/*
 * Click handler for the save button that starts at most one gallery save at a time, guarded by the
 * saving flag.
 */
package ru.zendevia.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShotSaveClick(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val attachmentId: String,
    private val saved: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Setting saving before the launch blocks repeat taps until saveShotToGallery clears it.
        if (!saving.value) {
            saving.value = true
            scope.launch { saveShotToGallery(context, attachmentId, saved, saving) }
        }
    }
}
