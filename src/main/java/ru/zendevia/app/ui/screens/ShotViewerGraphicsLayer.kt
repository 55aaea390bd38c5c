/*
 * Copies the shared scale and offset into a graphics layer, so the gesture handlers only write
 * state and drawing reads it.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ShotViewerGraphicsLayer(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The same factor on both axes keeps the aspect ratio; scaling uses the layer's default
        // centre origin.
        graphicsLayer.scaleX = scale.floatValue
        graphicsLayer.scaleY = scale.floatValue
        // Translation is in pixels, the same unit as the pan deltas added up in
        // ShotViewerTransform.
        graphicsLayer.translationX = offset.value.x
        graphicsLayer.translationY = offset.value.y
    }
}
