/*
 * Closes the ML Kit barcode scanner when the enclosing Compose effect is disposed, releasing its
 * resources.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner

class ScannerDisposable(
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {

    override fun dispose() {
        scanner.close()
    }
}
