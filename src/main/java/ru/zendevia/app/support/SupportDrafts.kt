/*
 * Keeps unsent support drafts between sessions: the new-request form and per-ticket replies, each
 * stored under a slot name. Text fields and each slot's comma-joined screenshot key list go to one
 * private SharedPreferences file, while the screenshot bytes are written as `<key>.jpg` files in a
 * per-slot folder under filesDir. The suspend save and load functions do their file work on
 * Dispatchers.IO, and the order of keys in preferences decides the order in which screenshots come
 * back. The clear functions remove both the preference keys and the slot folder, so text and
 * images are dropped together.
 */
package ru.zendevia.app.support

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Автосохранение черновиков обращения в техподдержку.
 *
 * Два "слота": форма нового обращения ([FORM]) и ответ конкретному тикету
 * (`"ticket_<id>"`). Текст и категория — в SharedPreferences; сами скриншоты —
 * как JPEG-файлы на внутреннем хранилище.
 */
object SupportDrafts {

    private const val PREFS = "support_drafts"
    private const val FORM = "form"

    /**
     * The result serves both as the folder name under support_drafts and as the suffix of the
     * `shots_` key, so both places always agree for a ticket.
     */
    private fun ticketSlot(ticketId: String) = "ticket_$ticketId"

    /** Черновик формы нового обращения. */
    class FormDraft(val email: String, val category: String?, val message: String)

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun shotsDir(context: Context, slot: String): File =
        File(File(context.applicationContext.filesDir, "support_drafts"), slot)

    // --- Текст и категория (synchronous SharedPreferences) ------------------------

    fun saveForm(context: Context, email: String, category: String, message: String) {
        /**
         * apply() writes in the background, so a loadForm that follows at once still sees the new
         * values through the in-memory preferences.
         */
        prefs(context).edit()
            .putString("form_email", email)
            .putString("form_category", category)
            .putString("form_message", message)
            .apply()
    }

    fun loadForm(context: Context): FormDraft {
        val p = prefs(context)
        // Category stays null when nothing was saved, while email and message fall back to empty
        // strings.
        return FormDraft(
            email = p.getString("form_email", "") ?: "",
            category = p.getString("form_category", null),
            message = p.getString("form_message", "") ?: "",
        )
    }

    fun clearForm(context: Context) {
        // The `shots_form` list is removed along with the folder, so loadFormShots does not look
        // up keys whose files are gone.
        prefs(context).edit()
            .remove("form_email").remove("form_category").remove("form_message").remove("shots_$FORM")
            .apply()
        shotsDir(context, FORM).deleteRecursively()
    }

    fun saveReplyText(context: Context, ticketId: String, text: String) {
        prefs(context).edit().let {
            // Blank text removes the key rather than storing whitespace, so replyPreview falls
            // through to the screenshot check.
            if (text.isBlank()) it.remove("reply_$ticketId") else it.putString("reply_$ticketId", text)
        }.apply()
    }

    fun loadReplyText(context: Context, ticketId: String): String =
        prefs(context).getString("reply_$ticketId", "") ?: ""

    fun clearReply(context: Context, ticketId: String) {
        prefs(context).edit().remove("reply_$ticketId").remove("shots_${ticketSlot(ticketId)}").apply()
        shotsDir(context, ticketSlot(ticketId)).deleteRecursively()
    }

    /** Краткое превью черновика ответа: текст, иначе «Скриншот», если есть скрины, иначе null. */
    fun replyPreview(context: Context, ticketId: String): String? {
        val p = prefs(context)
        // Whitespace runs collapse to single spaces, so "  hi\n  there " becomes "hi there", and
        // an all-space draft becomes empty and returns no preview.
        p.getString("reply_$ticketId", "").orEmpty()
            .replace(Regex("\\s+"), " ").trim()
            .takeIf { it.isNotEmpty() }
            ?.let { return it }
        // Only the stored key list is checked, not whether the files still exist on disk.
        if (p.getString("shots_${ticketSlot(ticketId)}", "").orEmpty().isNotBlank()) return "Скриншот"
        return null
    }

    /** Стирает все черновики и кэш поддержки. */
    fun clearAll(context: Context) {
        // clear() drops every slot's text and key list at once, not only the form slot.
        prefs(context).edit().clear().apply()
        File(context.applicationContext.filesDir, "support_drafts").deleteRecursively()
        supportCacheDir(context).deleteRecursively()
    }

    // --- Скриншоты: синхронизация списка файлов со слотом ------------------------

    suspend fun saveFormShots(context: Context, shots: List<PendingShot>) =
        saveShots(context, FORM, shots)

    suspend fun loadFormShots(context: Context): List<PendingShot> =
        loadShots(context, FORM)

    suspend fun saveReplyShots(context: Context, ticketId: String, shots: List<PendingShot>) =
        saveShots(context, ticketSlot(ticketId), shots)

    suspend fun loadReplyShots(context: Context, ticketId: String): List<PendingShot> =
        loadShots(context, ticketSlot(ticketId))

    /** Пишет в слот недостающие JPEG-файлы и сохраняет СПИСОК ключей одним apply().
     *  Файлы, которых нет в списке, удаляются. */
    private suspend fun saveShots(context: Context, slot: String, shots: List<PendingShot>) {
        withContext(Dispatchers.IO) {
            val dir = shotsDir(context, slot)
            // An empty list deletes the folder and the key, rather than leaving an empty folder
            // and an empty list behind.
            if (shots.isEmpty()) {
                dir.deleteRecursively()
                prefs(context).edit().remove("shots_$slot").apply()
                return@withContext
            }
            dir.mkdirs()
            val keep = shots.map { "${it.key}.jpg" }.toSet()
            // Files whose key is no longer in the list are deleted before new ones are written, so
            // removed screenshots do not stay on disk.
            dir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
            shots.forEach { shot ->
                val f = File(dir, "${shot.key}.jpg")
                // An existing file is kept as is, so each key is written only once. A failed write
                // is ignored, but its key is still listed and loadShots skips it.
                if (!f.exists()) runCatching { f.writeBytes(shot.jpeg) }
            }
            prefs(context).edit().putString("shots_$slot", shots.joinToString(",") { it.key }).apply()
        }
    }

    /** Читает слот обратно в [PendingShot]; отсутствующие/битые файлы молча пропускаются. */
    private suspend fun loadShots(context: Context, slot: String): List<PendingShot> {
        return withContext(Dispatchers.IO) {
            // Splitting an empty string gives [""], and the blank filter turns that into no keys.
            val keys = prefs(context).getString("shots_$slot", "").orEmpty().split(",").filter { it.isNotBlank() }
            val dir = shotsDir(context, slot)
            keys.mapNotNull { key ->
                runCatching {
                    val bytes = File(dir, "$key.jpg").readBytes()
                    // Bytes that BitmapFactory cannot decode give null, so that key is dropped
                    // instead of failing the whole load.
                    val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
                    // The preview comes from ShotCompressor.scaleDown with PREVIEW_SIDE, while the JPEG
                    // bytes read from disk are kept as they are.
                    PendingShot(key, bytes, ShotCompressor.scaleDown(bm, PREVIEW_SIDE).asImageBitmap())
                }.getOrNull()
            }
        }
    }
}
