/*
 * Releases the camera when the enclosing Compose effect is disposed: all use cases are unbound
 * from the provider, and then the executor is shut down.
 */
package ru.zendevia.app.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService

class CameraPreviewDisposableEffect(
    private val scope: DisposableEffectScope,
    private val executor: ExecutorService,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {

    override fun dispose() {
        // A failed or cancelled provider future is swallowed here, so the executor shutdown on the
        // next line still runs.
        runCatching { providerFuture.get().unbindAll() }
        executor.shutdown()
    }
}
