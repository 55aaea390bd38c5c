/*
 * Saves one attachment to the gallery, stores the returned result in saved, then clears saving.
 */
package ru.zendevia.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.zendevia.app.support.TicketImages

internal suspend fun saveShotToGallery(
    context: Context,
    attachmentId: String,
    saved: MutableState<Boolean>,
    saving: MutableState<Boolean>
) {
    saved.value = TicketImages.saveToGallery(context, attachmentId)
    // Cleared only after the save call returns, so the busy state covers the whole save.
    saving.value = false
}
