/*
 * Produces the disposal result for the live preview effect, which unbinds every use case from the
 * camera provider when the preview leaves composition.
 */
package ru.zendevia.app.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

class LiveCameraPreviewDisposable(
    private val scope: DisposableEffectScope,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        // get() waits for the provider future, and runCatching swallows any exception raised by
        // the get or the unbind.
        runCatching { providerFuture.get().unbindAll() }
    }
}
