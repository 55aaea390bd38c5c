/*
 * Keeps a queue of unsent support messages as one JSON list, storing each message's screenshots as
 * separate JPEG files. Every change reloads the whole list, edits it and rewrites it, matching
 * items by their random localId.
 */
package ru.zendevia.app.support

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Очередь неотправленных сообщений в кэше поддержки (outbox.json + файлы снимков). */
object Outbox {
    private val gson = Gson()

    private fun file(context: Context) = File(supportCacheDir(context), "outbox.json")
    private fun shotsDir(context: Context) = File(supportCacheDir(context), "outbox")

    @Synchronized
    fun load(context: Context): List<OutboxItem> {
        // A missing, unreadable or corrupt file, or JSON null, gives an empty queue.
        return runCatching {
            val f = file(context)
            if (!f.exists()) return emptyList()
            val type = object : TypeToken<List<OutboxItem>>() {}.type
            gson.fromJson<List<OutboxItem>>(f.readText(), type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    @Synchronized
    private fun save(context: Context, items: List<OutboxItem>) {
        // Write errors are swallowed; callers are not told the queue was not saved.
        runCatching {
            supportCacheDir(context).mkdirs()
            file(context).writeText(gson.toJson(items))
        }
    }

    suspend fun add(
        context: Context,
        ticketId: String,
        text: String,
        shots: List<PendingShot>,
    ): OutboxItem = withContext(Dispatchers.IO) {
        val localId = UUID.randomUUID().toString()
        val dir = shotsDir(context).apply { mkdirs() }
        val files = shots.mapIndexed { i, s ->
            val f = File(dir, "${localId}_$i.jpg")
            f.writeBytes(s.jpeg)
            f.absolutePath
        }
        val item = OutboxItem(localId, ticketId, text, files, System.currentTimeMillis())
        // Load and save under one lock, so a concurrent change is not overwritten.
        synchronized(this@Outbox) { save(context, load(context) + item) }
        item
    }

    @Synchronized
    fun update(context: Context, item: OutboxItem) {
        // If no stored item has this localId, the list is rewritten unchanged.
        save(context, load(context).map { if (it.localId == item.localId) item else it })
    }

    @Synchronized
    fun remove(context: Context, localId: String) {
        val all = load(context)
        // Shot files go first; a failed delete is ignored and the entry is still dropped.
        all.firstOrNull { it.localId == localId }?.shotFiles?.forEach { runCatching { File(it).delete() } }
        save(context, all.filterNot { it.localId == localId })
    }

    suspend fun shotsOf(item: OutboxItem): List<ByteArray> = withContext(Dispatchers.IO) {
        // Unreadable shot files are skipped, so the result may be shorter than shotFiles.
        item.shotFiles.mapNotNull { runCatching { File(it).readBytes() }.getOrNull() }
    }
}
