/*
 * Stand-in for androidx.camera.core.UseCase (CameraX is served in no version; the camera is a
 * device). The base of Preview and ImageCapture: it knows the camera it is bound to, which
 * ProcessCameraProvider sets on bindToLifecycle and clears on unbindAll.
 */
package androidx.camera.core

abstract class UseCase {
    internal var boundCamera: GeneratedCamera? = null
}
