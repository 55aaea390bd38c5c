/*
 * Produces the disposal result for the capture screen's effect, which unbinds all use cases from
 * the camera provider when the effect leaves composition.
 */
package ru.zendevia.app.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

class CaptureCameraDisposable(
    private val scope: DisposableEffectScope,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        // get() blocks until the future completes, and runCatching swallows any failure.
        runCatching { providerFuture.get().unbindAll() }
    }
}
