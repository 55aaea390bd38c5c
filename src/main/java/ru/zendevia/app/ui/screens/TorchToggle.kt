/*
 * Flips the torch state and applies it to the camera; if no camera is bound yet, only the state
 * changes.
 */
package ru.zendevia.app.ui.screens

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

internal class TorchToggle(
    private val torchOn: MutableState<Boolean>,
    private val camera: MutableState<Camera?>,
) : () -> Unit {

    override fun invoke() {
        torchOn.value = !torchOn.value
        camera.value?.cameraControl?.enableTorch(torchOn.value)
    }
}
