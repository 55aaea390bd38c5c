/*
 * Opens the system photo picker limited to images. The picked Uri returns to the callback the
 * launcher was registered with, and this action never sees it.
 */
package ru.zendevia.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class GalleryLauncherAction(
    private val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri>,
) : () -> Unit {

    override fun invoke() {
        galleryLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }
}
