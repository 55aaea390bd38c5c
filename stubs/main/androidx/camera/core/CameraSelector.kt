/*
 * Stand-in for androidx.camera.core.CameraSelector (CameraX is served in no version): picks the
 * generated camera by lens facing. Only the back camera is asked for.
 */
package androidx.camera.core

class CameraSelector internal constructor(internal val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
