/*
 * Handles scan results for camera frames by taking the first barcode with a non-null raw value and
 * passing it to deliver, together with the shared delivered flag.
 */
package ru.zendevia.app.ui.screens

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.atomic.AtomicBoolean

internal class BarcodeResultHandler(
    private val delivered: AtomicBoolean,
    private val context: Context,
    private val onResult: (String) -> Unit,
) : (List<Barcode>) -> Unit {

    override fun invoke(list: List<Barcode>) {
        // An empty list, or one whose barcodes all lack raw values, is ignored without any
        // message.
        list.firstNotNullOfOrNull { it.rawValue }?.let {
            deliver(delivered, context, onResult, it)
        }
    }
}

/**
 * Hands a scanned value to [onResult] on the main thread, once: the first value to set [delivered]
 * wins, and later frames or pictures are dropped.
 */
internal fun deliver(delivered: AtomicBoolean, context: Context, onResult: (String) -> Unit, value: String) {
    if (delivered.compareAndSet(false, true)) {
        ContextCompat.getMainExecutor(context).execute { onResult(value) }
    }
}
