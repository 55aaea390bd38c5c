/*
 * Stand-in for androidx.camera.core.ImageCaptureException (CameraX is served in no version): why a
 * capture of the generated camera failed.
 */
package androidx.camera.core

class ImageCaptureException(
    val imageCaptureError: Int,
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
