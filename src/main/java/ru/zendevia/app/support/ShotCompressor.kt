/*
 * Turns pictures into ticket screenshots: scaled down to MAX_SIDE and encoded as JPEG at
 * JPEG_QUALITY, with a PREVIEW_SIDE preview for the form (constants in TicketShots.kt).
 */
package ru.zendevia.app.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.math.roundToInt

object ShotCompressor {

    /** Уменьшает картинку так, чтобы большая сторона была не больше [maxSide]; меньшая возвращается как есть. */
    fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxSide) return bitmap
        val scale = maxSide.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    /** JPEG для отправки: не больше [MAX_SIDE] по большей стороне, качество [JPEG_QUALITY]. */
    fun compress(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also {
            scaleDown(bitmap, MAX_SIDE).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
        }.toByteArray()

    /**
     * Скриншот из картинки по [uri] (галерея или снимок камеры). Blocking: call it off the main
     * thread. Null when the picture can't be read or decoded.
     */
    fun fromUri(context: Context, uri: Uri): PendingShot? = runCatching {
        val resolver = context.contentResolver
        // Sample-decode: the largest power of two that still keeps the longer side at MAX_SIDE or
        // more, so a 4000 px photo is decoded at 2000 px before scaleDown.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@runCatching null
        PendingShot(
            key = UUID.randomUUID().toString(),
            jpeg = compress(bitmap),
            preview = scaleDown(bitmap, PREVIEW_SIDE).asImageBitmap(),
        )
    }.getOrNull()
}
