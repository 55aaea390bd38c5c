/*
 * Saves ticket lists and single tickets as Gson JSON files in the support cache directory and
 * reads them back, always on the IO dispatcher. Save calls create the directory first and
 * overwrite any earlier snapshot. Load calls return null when the file is absent or unreadable, so
 * callers must treat null as a cache miss.
 */
package ru.zendevia.app.support

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zendevia.app.data.TicketDetail
import ru.zendevia.app.data.TicketSummary
import java.io.File

/**
 * Offline-cache for tickets. Layout (под `supportCacheDir`):
 *
 *   tickets.json                  — snapshot списка тикетов (TicketSummary[])
 *   ticket_<id>.json              — snapshot одного тикета
 *
 * Все операции crash-proof — любое исключение проглатывается.
 */
object TicketCache {

    private val gson = Gson()

    private fun listFile(context: Context): File =
        File(supportCacheDir(context), "tickets.json")

    // Only letters, digits and '-' from the id go into the file name
    private fun ticketFile(context: Context, id: String): File =
        File(supportCacheDir(context), "ticket_${id.filter { it.isLetterOrDigit() || it == '-' }}.json")

    suspend fun saveList(context: Context, tickets: List<TicketSummary>): Unit = withContext(Dispatchers.IO) {
        // Errors from mkdirs or writeText stop here, so a failed save reports nothing to the
        // caller.
        runCatching {
            supportCacheDir(context).mkdirs()
            val f = listFile(context)
            f.writeText(gson.toJson(tickets))
        }
    }

    suspend fun loadList(context: Context): List<TicketSummary>? = withContext(Dispatchers.IO) {
        runCatching {
            val f = listFile(context)
            if (!f.exists()) return@runCatching null
            // The TypeToken keeps the List element type at runtime, so Gson builds TicketSummary
            // objects rather than generic maps.
            val type = object : TypeToken<List<TicketSummary>>() {}.type
            gson.fromJson<List<TicketSummary>>(f.readText(), type)
        }.getOrNull()
    }

    suspend fun saveTicket(context: Context, ticket: TicketDetail): Unit = withContext(Dispatchers.IO) {
        runCatching {
            supportCacheDir(context).mkdirs()
            // Ids that differ only in dropped characters, such as "a.1" and "a1", map to the same
            // file and overwrite each other.
            val f = ticketFile(context, ticket.id)
            // One field is cleared before the snapshot is written
            f.writeText(gson.toJson(ticket.copy(attachments = null)))
        }
    }

    suspend fun loadTicket(context: Context, id: String): TicketDetail? = withContext(Dispatchers.IO) {
        runCatching {
            val f = ticketFile(context, id)
            if (!f.exists()) return@runCatching null
            gson.fromJson(f.readText(), TicketDetail::class.java)
        }.getOrNull()
    }
}
