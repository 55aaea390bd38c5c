/*
 * Listens for double taps in a pointer input scope and passes each tap position to
 * ShotViewerTapToggle, which ignores the position and only flips the zoom.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Двойной тап для зума. */
internal suspend fun PointerInputScope.shotViewerTapGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    // Suspends while tap detection runs.
    detectTapGestures(
        onDoubleTap = ShotViewerTapToggle(scale, offset)
    )
}
