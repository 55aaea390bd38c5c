/*
 * Saves a camera capture for attaching: the frame is turned upright by its rotation and written as
 * a JPEG file in the support cache, whose Uri goes on like a picture picked from the gallery.
 */
package ru.zendevia.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.camera.core.ImageProxy
import java.io.File
import ru.zendevia.app.support.supportCacheDir

/** Снимок камеры — в файл, повёрнутый как надо; null, если записать не удалось. */
fun saveUpright(context: Context, image: ImageProxy): Uri? {
    val frame = image.toBitmap()
    val rotation = image.imageInfo.rotationDegrees
    val upright = if (rotation == 0) frame else Bitmap.createBitmap(
        frame, 0, 0, frame.width, frame.height, Matrix().apply { postRotate(rotation.toFloat()) }, true,
    )
    val file = File(File(context.supportCacheDir(), "camera").apply { mkdirs() }, "shot-${System.currentTimeMillis()}.jpg")
    // Full quality here: the shot is compressed once, when it is attached.
    val written = file.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    return if (written) Uri.fromFile(file) else null
}
