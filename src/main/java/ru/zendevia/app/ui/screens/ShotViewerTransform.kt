/*
 * Applies each pinch or pan event to the shared state and keeps the scale between 1 and 5.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ShotViewerTransform(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        // Zoom multiplies the current scale and is then clamped, so 4.0 × 1.5 = 6.0 becomes 5 and
        // 1.2 × 0.5 = 0.6 becomes 1.
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        // Pan adds up only while zoomed in; at scale 1 the offset returns to zero.
        offset.value =
            if (scale.floatValue > 1f) offset.value + pan else Offset.Zero
    }
}
