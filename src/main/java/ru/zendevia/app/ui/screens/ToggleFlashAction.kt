/*
 * Flips the shared flash flag and applies the matching flash mode to the bound capture use case.
 * If none is bound yet, only the flag changes.
 */
package ru.zendevia.app.ui.screens

import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState

internal class ToggleFlashAction(
    private val flashOn: MutableState<Boolean>,
    private val imageCapture: MutableState<ImageCapture?>,
) : () -> Unit {
    override fun invoke() {
        flashOn.value = !flashOn.value
        imageCapture.value?.flashMode =
            if (flashOn.value) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
    }
}
