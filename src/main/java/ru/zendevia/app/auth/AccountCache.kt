/*
 * Stores the last known logged-in state (UUID, subscription flags and timestamps, background flag)
 * in private SharedPreferences so it can be restored later. save writes it, load rebuilds it and
 * clear wipes it. Null timestamps are written as -1 because a SharedPreferences long cannot be
 * null.
 */
package ru.zendevia.app.auth

import android.content.Context
import ru.zendevia.app.data.SubscriptionStatus

/** Кэш последнего известного состояния подписки в SharedPreferences. */
internal object AccountCache {
    private const val PREFS = "account_cache"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The keys written here must match the keys read in load. apply() writes in the background and
     * returns without waiting.
     */
    fun save(context: Context, state: AuthUiState.LoggedIn) {
        val s = state.subscription
        prefs(context).edit()
            .putString("uuid", state.vlessUuid)
            .putBoolean("premium", s.isPremium)
            .putBoolean("trial", s.isTrial)
            .putLong("trialEnded", s.trialEndedAtMillis ?: -1L)
            .putLong("expires", s.expiresAtMillis ?: -1L)
            .putLong("expired", s.expiredAtMillis ?: -1L)
            .putBoolean("alpha", state.alphaBackground)
            .apply()
    }

    /** Возвращает null, если UUID не сохранён; отрицательные отметки времени означают «нет значения». */
    fun load(context: Context): AuthUiState.LoggedIn? {
        val p = prefs(context)
        val uuid = p.getString("uuid", null) ?: return null
        return AuthUiState.LoggedIn(
            vlessUuid = uuid,
            alphaBackground = p.getBoolean("alpha", false),
            subscription = SubscriptionStatus(
                isPremium = p.getBoolean("premium", false),
                isTrial = p.getBoolean("trial", false),
                trialEndedAtMillis = p.getLong("trialEnded", -1L).takeIf { it >= 0 },
                expiresAtMillis = p.getLong("expires", -1L).takeIf { it >= 0 },
                expiredAtMillis = p.getLong("expired", -1L).takeIf { it >= 0 },
            ),
        )
    }

    fun clear(context: Context) {
        // Removes every key in this file, including uuid, so a following load returns null.
        prefs(context).edit().clear().apply()
    }
}
