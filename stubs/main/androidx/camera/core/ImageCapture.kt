/*
 * Stand-in for androidx.camera.core.ImageCapture (CameraX is served in no version): takePicture
 * takes the next frame of the generated camera it is bound to (lit when the flash is on) and hands
 * it to the callback on the given executor; unbound, the callback gets an error.
 */
package androidx.camera.core

import java.util.concurrent.Executor

class ImageCapture private constructor(flashMode: Int) : UseCase() {

    var flashMode: Int = flashMode

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val camera = boundCamera
        if (camera == null) {
            executor.execute {
                callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
            }
            return
        }
        val frame = camera.nextFrame(
            GeneratedCamera.SENSOR_WIDTH, GeneratedCamera.SENSOR_HEIGHT, flash = flashMode == FLASH_MODE_ON,
        )
        val info = object : ImageInfo {
            override val rotationDegrees = GeneratedCamera.SENSOR_ROTATION
            override val timestamp = System.nanoTime()
        }
        executor.execute { callback.onCaptureSuccess(GeneratedImageProxy(frame, info)) }
    }

    abstract class OnImageCapturedCallback {
        /** The frame must be closed by the receiver; by default it is closed unread. */
        open fun onCaptureSuccess(image: ImageProxy) {
            image.close()
        }

        open fun onError(exception: ImageCaptureException) {}
    }

    class Builder {
        private var flashMode = FLASH_MODE_OFF

        fun setFlashMode(flashMode: Int): Builder = apply { this.flashMode = flashMode }

        fun build(): ImageCapture = ImageCapture(flashMode)
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2

        const val ERROR_UNKNOWN = 0
        const val ERROR_INVALID_CAMERA = 4
    }
}
