/*
 * Loads support-ticket attachment images by id, trying the memory cache, then a disk copy, then an
 * authorised server request, and decodes them to a size the caller asks for. fetch owns the disk
 * layer: it reads a cached file with its sibling ".type" mime file, or downloads through
 * fetchFromServer and writes both. load puts an LruCache keyed by id and size on top of fetch.
 * saveToGallery reuses fetch to write the undecoded bytes to MediaStore. Both public calls switch
 * to Dispatchers.IO themselves.
 */
package ru.zendevia.app.support

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import ru.zendevia.app.data.TokenStore

/**
 * Вложения обращений: ленивые миниатюры, просмотр на весь экран и сохранение
 * в галерею.
 *
 * Байты берутся авторизованным GET `/api/support/my-attachments/{id}` с токеном
 * и хранятся в двух кэшах:
 *
 *  - диск (`attachments/<id>` в кэше поддержки) — переживает перезапуск и
 *    даёт оригинал для сохранения в галерею без повторной загрузки;
 *  - память (LruCache до 1/8 кучи) — декодированные битмапы, чтобы не
 *    декодировать одну и ту же картинку повторно.
 *
 * Размер декода задаёт вызывающий: [THUMB_SIDE] для плитки и [FULL_SIDE]
 * для экрана просмотра.
 */
object TicketImages {

    /** Сторона миниатюры в сетке (px декодированной картинки, не dp). */
    const val THUMB_SIDE = 320

    /** Сторона полноразмерного просмотра. */
    const val FULL_SIDE = 2560

    /**
     * Counts kilobytes of pixels (4 bytes each), up to an eighth of the heap.
     */
    private val cache = object : LruCache<String, ImageBitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4 / 1024
    }

    private fun diskFile(context: Context, attachmentId: String): File {
        // Из id оставляем только буквы, цифры и '-', чтобы имя файла было безопасным.
        val safe = attachmentId.filter { it.isLetterOrDigit() || it == '-' }
        return File(context.supportCacheDir().resolve("attachments"), safe)
    }

    /** Байты вложения и их mime-тип. */
    private class Fetched(val bytes: ByteArray, val mimeType: String)

    /** Байты + mime — с диска либо одним авторизованным GET. null — не удалось. */
    private suspend fun fetch(context: Context, attachmentId: String): Fetched? {
        val file = diskFile(context, attachmentId)
        if (file.exists()) {
            // A read failure is swallowed and falls through to a download; the return inside this
            // inline lambda leaves fetch itself.
            runCatching {
                val bytes = file.readBytes()
                // Mime рядом в .type — иначе «сохранить в галерею» не узнает jpg/png/webp.
                val type = File(file.path + ".type").takeIf { it.exists() }?.readText() ?: "image/jpeg"
                return Fetched(bytes, type)
            }
        }
        val got = fetchFromServer(context, attachmentId) ?: return null
        /**
         * Caching is best effort, so a failed write still returns the downloaded bytes; a missing
         * .type file is later read back as image/jpeg. The bytes are written beside the file and
         * renamed into place, so another load never reads half of them.
         */
        runCatching {
            file.parentFile?.mkdirs()
            File.createTempFile("part", null, file.parentFile).apply { writeBytes(got.bytes) }.renameTo(file)
            File(file.path + ".type").writeText(got.mimeType)
        }
        return got
    }

    private suspend fun fetchFromServer(context: Context, attachmentId: String): Fetched? {
        // A missing token, or an exception while reading it, returns null before any network call.
        val token = runCatching { TokenStore(context).getTokenOnce() }.getOrNull() ?: return null
        val request = Request.Builder()
            .url("https://service.example/api/support/my-attachments/$attachmentId")
            .header("Authorization", "Bearer $token")
            .build()
        return runCatching {
            // use closes the response on every path, including the early null returns, which leave
            // fetchFromServer directly; network exceptions become null through runCatching.
            SupportUploads.http.newCall(request).execute().use { res ->
                if (!res.isSuccessful) return null
                val bytes = res.body?.bytes() ?: return null
                Fetched(bytes, res.header("Content-Type") ?: "image/jpeg")
            }
        }.getOrNull()
    }

    /**
     * Декод для показа. [maxSide] — целевая наибольшая сторона картинки
     * в пикселях.
     */
    suspend fun load(context: Context, attachmentId: String, maxSide: Int): ImageBitmap? =
        withContext(Dispatchers.IO) {
            // The size is part of the key, so one attachment at THUMB_SIDE and at FULL_SIDE is
            // cached as two bitmaps.
            val key = "$attachmentId@$maxSide"
            cache.get(key)?.let { return@withContext it }

            val fetched = fetch(context, attachmentId) ?: return@withContext null

            // Сэмпл-декод: считаем наибольшую степень двойки, на которой
            // картинка ещё не ниже нужного размера.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Fills only the dimensions in bounds; no pixels are decoded.
            BitmapFactory.decodeByteArray(fetched.bytes, 0, fetched.bytes.size, bounds)
            var sample = 1
            // Example: a 4000x3000 image with maxSide 320 checks 2000, 1000, 500 and 250, stops at
            // 250 with sample 8, so about 500x375 is decoded before ShotCompressor.scaleDown gets
            // it.
            while (bounds.outWidth.coerceAtLeast(bounds.outHeight) / (sample * 2) >= maxSide) {
                sample *= 2
            }

            // Undecodable bytes return null and nothing is cached, so a later call decodes again.
            val bmp = BitmapFactory.decodeByteArray(
                fetched.bytes, 0, fetched.bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: return@withContext null
            val scaled = ShotCompressor.scaleDown(bmp, maxSide).asImageBitmap()
            cache.put(key, scaled)
            scaled
        }

    /** «Сохранить в галерею» доступно только с Android 10 (API 29). */
    val canSaveToGallery: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Сохраняет оригинальные байты без перекодирования через MediaStore.
     */
    suspend fun saveToGallery(context: Context, attachmentId: String): Boolean =
        withContext(Dispatchers.IO) {
            // Repeats the canSaveToGallery check, because RELATIVE_PATH and IS_PENDING below need
            // API 29.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext false
            val fetched = fetch(context, attachmentId) ?: return@withContext false
            // Any other type, including the image/jpeg default, gets the jpg extension.
            val ext = when (fetched.mimeType) {
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            // An exception, a null uri or a null stream all give false.
            runCatching {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "SupportApp_${System.currentTimeMillis()}.$ext")
                    put(MediaStore.Images.Media.MIME_TYPE, fetched.mimeType)
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/SupportApp",
                    )
                    // Hides the item from other apps until the bytes are written; the flag is
                    // cleared once the write is done.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                ) ?: return@runCatching false
                resolver.openOutputStream(uri)?.use { it.write(fetched.bytes) } ?: return@runCatching false
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                true
            }.getOrNull() == true
        }
}
