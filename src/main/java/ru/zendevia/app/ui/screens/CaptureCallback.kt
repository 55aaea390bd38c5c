/*
 * Handles an in-memory capture: it saves the frame upright, closes the frame, clears the taking
 * flag, and then either passes the saved Uri on or shows a failure toast.
 */
package ru.zendevia.app.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState

class CaptureCallback(
    private val onCaptured: (Uri) -> Unit,
    private val context: Context,
    private val taking: MutableState<Boolean>,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        // Any exception thrown while saving becomes null, which leads to the toast instead of a
        // crash.
        val uri = runCatching { saveUpright(context, image) }.getOrNull()
        // The frame is closed on both outcomes, and only after saving has read it.
        image.close()
        taking.value = false
        if (uri != null) {
            onCaptured(uri)
        } else {
            Toast.makeText(context, "Не удалось сохранить снимок", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The capture failed before any frame arrived, so the flag is reset and a toast is shown.
     */
    override fun onError(exception: ImageCaptureException) {
        taking.value = false
        Toast.makeText(context, "Не удалось сделать снимок", Toast.LENGTH_SHORT).show()
    }
}
