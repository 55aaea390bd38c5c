/*
 * Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX is served in no version;
 * the camera is a device): one provider per process over the generated camera. bindToLifecycle
 * binds use cases to it (a bound preview is shown its frame, a bound capture can take pictures);
 * unbindAll releases them all.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.GeneratedCamera
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    private val cameras = mutableMapOf<Int, GeneratedCamera>()
    private val bound = mutableListOf<UseCase>()

    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase,
    ): Camera {
        require(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
            "Trying to create use case mediator with destroyed lifecycle."
        }
        val camera = cameras.getOrPut(cameraSelector.lensFacing) { GeneratedCamera() }
        useCases.forEach { useCase ->
            useCase.boundCamera = camera
            if (useCase !in bound) bound += useCase
            (useCase as? Preview)?.requestSurface()
        }
        return camera
    }

    fun unbindAll() {
        bound.forEach { it.boundCamera = null }
        bound.clear()
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
