/*
 * Toggles zoom on double tap by writing the scale and offset state that the pinch handler and
 * graphics layer share.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Двойной тап: вернуть масштаб 1.0 или увеличить до 2.5. */
internal class ShotViewerTapToggle(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        // Any zoom above 1 resets to 1 and recentres; at exactly 1 it jumps straight to 2.5.
        if (scale.floatValue > 1f) {
            scale.floatValue = 1f
            offset.value = Offset.Zero
        } else {
            scale.floatValue = 2.5f
        }
    }
}
