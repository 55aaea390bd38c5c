/*
 * Starts a photo capture with the bound use case and sets the taking flag, which CaptureCallback
 * clears on success or error.
 */
package ru.zendevia.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class TakePictureAction(
    private val context: Context,
    private val imageCapture: MutableState<ImageCapture?>,
    private val taking: MutableState<Boolean>,
    private val onCaptured: (Uri) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Returns early while no use case is bound, so the taking flag is left untouched.
        val capture = imageCapture.value ?: return
        taking.value = true
        capture.takePicture(
            ContextCompat.getMainExecutor(context),
            CaptureCallback(onCaptured, context, taking),
        )
    }
}
