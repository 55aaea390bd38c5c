/*
 * Handles scan results for a picked gallery image. The first barcode with a raw value goes to
 * deliver; otherwise a not-found message is written into Compose state.
 */
package ru.zendevia.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.atomic.AtomicBoolean

internal class GalleryResultHandler(
    private val delivered: AtomicBoolean,
    private val context: Context,
    private val onResult: (String) -> Unit,
    private val message: MutableState<String?>,
) : (List<Barcode>) -> Unit {

    override fun invoke(list: List<Barcode>) {
        val value = list.firstNotNullOfOrNull { it.rawValue }
        // Unlike BarcodeResultHandler, a miss is shown to the user through message instead of
        // being ignored.
        if (value != null) deliver(delivered, context, onResult, value)
        else message.value = "На картинке не найден QR-код"
    }
}
