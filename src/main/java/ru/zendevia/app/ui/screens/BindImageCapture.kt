/*
 * Stores the ImageCapture use case it receives into shared state, so the flash and shutter actions
 * can reach it.
 */
package ru.zendevia.app.ui.screens

import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState

internal class BindImageCapture(private val imageCapture: MutableState<ImageCapture?>) : (ImageCapture) -> Unit {
    override fun invoke(it: ImageCapture) {
        imageCapture.value = it
    }
}
