/*
 * Runs one image through the barcode scanner and sends successful results to BarcodeResultHandler.
 * The done callback runs after every scan, whether it succeeded or failed.
 */
package ru.zendevia.app.ui.screens

import android.content.Context
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

internal class ScanFrameAnalyzer(
    private val scanner: BarcodeScanner,
    private val delivered: AtomicBoolean,
    private val context: Context,
    private val onResult: (String) -> Unit,
) : (InputImage, () -> Unit) -> Unit {

    override fun invoke(image: com.google.mlkit.vision.common.InputImage, done: () -> Unit) {
        // done is attached to completion rather than success, so whatever cleanup the caller
        // passes still runs when recognition throws.
        scanner.process(image)
            .addOnSuccessListener(BarcodeResultHandler(delivered, context, onResult))
            .addOnCompleteListener { done() }
    }
}
