/*
 * Closes the attach sheet first. If camera permission is already held, it opens the capture view;
 * otherwise it asks for the CAMERA permission through the given launcher.
 */
package ru.zendevia.app.ui.screens

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class AttachCameraAction(
    private val context: Context,
    private val askCamera: ManagedActivityResultLauncher<String, Boolean>,
    private val sheetOpen: MutableState<Boolean>,
    private val captureOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        sheetOpen.value = false
        if (context.cameraGranted()) {
            captureOpen.value = true
        } else {
            // The capture view stays closed here. The launcher's Boolean result is handled
            // wherever the launcher was created.
            askCamera.launch(Manifest.permission.CAMERA)
        }
    }
}
