/*
 * Stand-in for androidx.camera.core.Preview (CameraX is served in no version): once bound to the
 * generated camera, it hands the surface provider (a PreviewView's) a request carrying the upright
 * frame to show.
 */
package androidx.camera.core

import android.graphics.Bitmap

class Preview private constructor() : UseCase() {

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        requestSurface()
    }

    /** Called by the provider when the preview is bound: the provider gets the frame to show. */
    internal fun requestSurface() {
        val camera = boundCamera ?: return
        val frame = camera.nextFrame(GeneratedCamera.SENSOR_HEIGHT, GeneratedCamera.SENSOR_WIDTH, flash = false)
        surfaceProvider?.onSurfaceRequested(SurfaceRequest(frame))
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

/** What a preview asks its surface to show: here the generated frame itself. */
class SurfaceRequest internal constructor(val frame: Bitmap)
