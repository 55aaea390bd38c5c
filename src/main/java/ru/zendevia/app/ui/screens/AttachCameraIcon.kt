/*
 * Draws the camera tile of the attach sheet inside a Box. When the camera flag is set, a full-size
 * live preview fills the tile, and a white 28 dp camera icon sits over it.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class AttachCameraIcon(private val hasCamera: MutableState<Boolean>) {
    @Composable
    fun BoxScope.Content() {
        // Reading the flag during composition subscribes to it, so changing the flag recomposes
        // the tile and adds or removes the preview.
        if (hasCamera.value) {
            // Живое превью камеры под иконкой плитки.
            LiveCameraPreview(Modifier.fillMaxSize())
        }
        // The icon is emitted after the preview, so it is drawn above it.
        Icon(
            Icons.Default.PhotoCamera,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Color.White,
        )
    }
}
