/*
 * Keeps one JSON file each for the last loaded profile and referral data, stamped with the token's
 * hex hash and the save time in epoch milliseconds. The save methods write on the IO dispatcher
 * and replace any earlier file. The load methods return null when the file is absent, cannot be
 * parsed or belongs to another token; otherwise they wrap the value and its timestamp in Cached.
 * clear deletes the whole directory. savedAtLabel turns a stored timestamp into a Russian label
 * relative to the current day.
 */
package ru.zendevia.app.account

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zendevia.app.data.ReferralInfoResponse
import ru.zendevia.app.data.UserProfileResponse

/**
 * Файловый кэш последних загруженных данных профиля и реферального
 * блока. Файлы лежат в filesDir.
 *
 * Записи привязаны к SHA-256 токена — кэш, сохранённый для другого
 * токена, не возвращается.
 */
object AccountCache {

    /**
     * savedAt is the System.currentTimeMillis value taken when the entry was written, suitable for
     * passing to savedAtLabel.
     */
    class Cached<T>(val value: T, val savedAt: Long)

    private val gson = Gson()

    private fun dir(context: Context) = File(context.applicationContext.filesDir, "account_cache")
    private fun profileFile(context: Context) = File(dir(context), "profile.json")
    private fun referralFile(context: Context) = File(dir(context), "referral.json")

    private fun owner(token: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
        /**
         * Each digest byte becomes two lowercase hex digits, so the 32 bytes give a 64-character
         * string; a negative byte such as -1 prints as "ff".
         */
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private data class ProfileEntry(
        val owner: String,
        val savedAt: Long,
        val profile: UserProfileResponse,
    )

    private data class ReferralEntry(
        val owner: String,
        val savedAt: Long,
        val info: ReferralInfoResponse,
    )

    suspend fun saveProfile(context: Context, token: String, profile: UserProfileResponse) = withContext(Dispatchers.IO) {
        try {
            // mkdirs recreates the directory after clear has removed it, and it does not throw
            // when the directory already exists.
            dir(context).mkdirs()
            // The file is overwritten whole, so saving under a new token discards the previous
            // token's entry instead of keeping both.
            profileFile(context).writeText(
                gson.toJson(ProfileEntry(owner(token), System.currentTimeMillis(), profile))
            )
        } catch (_: Throwable) {
            // ошибки записи кэша игнорируются
        }
    }

    suspend fun loadProfile(context: Context, token: String): Cached<UserProfileResponse>? = withContext(Dispatchers.IO) {
        try {
            val f = profileFile(context)
            if (!f.exists()) return@withContext null
            // Gson returns null for empty file content, which is treated the same as a missing
            // file.
            val entry = gson.fromJson(f.readText(), ProfileEntry::class.java) ?: return@withContext null
            // The owner is compared by recomputing the hash, since the token itself is never
            // stored.
            if (entry.owner != owner(token)) return@withContext null
            Cached(entry.profile, entry.savedAt)
        } catch (_: Throwable) { null }
    }

    suspend fun saveReferral(context: Context, token: String, info: ReferralInfoResponse) = withContext(Dispatchers.IO) {
        try {
            dir(context).mkdirs()
            referralFile(context).writeText(
                gson.toJson(ReferralEntry(owner(token), System.currentTimeMillis(), info))
            )
        } catch (_: Throwable) {
            // ошибки записи кэша игнорируются (см. saveProfile)
        }
    }

    suspend fun loadReferral(context: Context, token: String): Cached<ReferralInfoResponse>? = withContext(Dispatchers.IO) {
        try {
            val f = referralFile(context)
            if (!f.exists()) return@withContext null
            val entry = gson.fromJson(f.readText(), ReferralEntry::class.java) ?: return@withContext null
            if (entry.owner != owner(token)) return@withContext null
            Cached(entry.info, entry.savedAt)
        } catch (_: Throwable) { null }
    }

    /** Удаляет весь кэш аккаунта. */
    suspend fun clear(context: Context): Unit = withContext(Dispatchers.IO) {
        // Any failure is swallowed, so a partly deleted cache can remain; loads still return null
        // for missing files.
        try { dir(context).deleteRecursively() } catch (_: Throwable) {}
    }

    /** "вчера в 17:23" / "сегодня в 09:10" / "5 июля в 14:02". */
    fun savedAtLabel(millis: Long): String {
        val locale = Locale("ru")
        val timeFmt = SimpleDateFormat("HH:mm", locale)
        val time = timeFmt.format(Date(millis))
        val saved = Calendar.getInstance().apply { timeInMillis = millis }
        val today = Calendar.getInstance()
        // Calendar carries the subtraction across year boundaries, so on January 1 this gives
        // December 31 of the previous year.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        // None of the labels include the year, so an entry from an earlier year shows only its day
        // and month.
        return when {
            saved.sameDay(today) -> "сегодня в $time"
            saved.sameDay(yesterday) -> "вчера в $time"
            else -> "${SimpleDateFormat("d MMMM", locale).format(Date(millis))} в $time"
        }
    }

    /**
     * YEAR is compared as well as DAY_OF_YEAR because DAY_OF_YEAR repeats every year.
     */
    private fun Calendar.sameDay(other: Calendar): Boolean =
        get(Calendar.YEAR) == other.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
}
