/*
 * Stand-in for androidx.camera.core.Camera and CameraControl (CameraX is served in no version):
 * what bindToLifecycle returns; its control switches the torch of the generated camera.
 */
package androidx.camera.core

import com.google.common.util.concurrent.ListenableFuture

interface Camera {
    val cameraControl: CameraControl
}

interface CameraControl {
    /** Switches the torch; the future is done once the camera has it. */
    fun enableTorch(torch: Boolean): ListenableFuture<Void>
}
