package ru.zendevia.app.support

import androidx.compose.ui.graphics.ImageBitmap

/** Скриншот, прикреплённый к черновику, до отправки. */
class PendingShot(
    val key: String,
    val jpeg: ByteArray,
    val preview: ImageBitmap,
)
