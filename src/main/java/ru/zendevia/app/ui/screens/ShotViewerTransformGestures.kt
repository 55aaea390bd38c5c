/*
 * Listens for pinch and pan gestures and sends every event to ShotViewerTransform over the same
 * scale and offset the double-tap toggle writes.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pinch + pan трансформации. */
internal suspend fun PointerInputScope.shotViewerTransformGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    // Centroid and rotation reach the handler, but only zoom and pan change the state.
    detectTransformGestures(
        onGesture = ShotViewerTransform(scale, offset)
    )
}
