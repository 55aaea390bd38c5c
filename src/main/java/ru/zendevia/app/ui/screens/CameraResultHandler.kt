/*
 * Stores the bound Camera in Compose state, where TorchToggle later reads it to switch the torch.
 */
package ru.zendevia.app.ui.screens

import androidx.camera.core.Camera
import androidx.compose.runtime.MutableState

internal class CameraResultHandler(
    private val camera: MutableState<Camera?>,
) : (Camera) -> Unit {

    override fun invoke(it: Camera) {
        camera.value = it
    }
}
