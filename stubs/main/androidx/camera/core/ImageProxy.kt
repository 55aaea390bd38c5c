/*
 * Stand-in for androidx.camera.core.ImageProxy and ImageInfo (CameraX is served in no version): a
 * captured frame of the generated camera. It must be closed once read; a closed frame can't be read.
 */
package androidx.camera.core

import android.graphics.Bitmap

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfo

    /** The frame as the sensor gave it; [ImageInfo.rotationDegrees] turns it upright. */
    fun toBitmap(): Bitmap

    override fun close()
}

interface ImageInfo {
    /** Clockwise rotation that turns the frame upright: 0, 90, 180 or 270. */
    val rotationDegrees: Int
    val timestamp: Long
}

internal class GeneratedImageProxy(
    private val frame: Bitmap,
    override val imageInfo: ImageInfo,
) : ImageProxy {
    private var closed = false

    override val width: Int get() = frame.width
    override val height: Int get() = frame.height

    override fun toBitmap(): Bitmap {
        check(!closed) { "Image is already closed" }
        return frame
    }

    override fun close() {
        closed = true
    }
}
