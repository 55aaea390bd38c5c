/*
 * Stores one token string in the auth DataStore; callers observe it through the flow or read it
 * once, and save or clear replace it.
 */
package ru.zendevia.app.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** JWT токен в DataStore. */
class TokenStore(private val context: Context) {

    private object Keys {
        val TOKEN = stringPreferencesKey("jwt_token")
    }

    /**
     * Emits null while no token is saved, and a new value after each edit.
     */
    val tokenFlow: Flow<String?> = context.authDataStore.data.map { prefs -> prefs[Keys.TOKEN] }

    suspend fun getTokenOnce(): String? = tokenFlow.first()

    suspend fun saveToken(token: String) {
        context.authDataStore.edit { it[Keys.TOKEN] = token }
    }

    suspend fun clearToken() {
        context.authDataStore.edit { it.remove(Keys.TOKEN) }
    }
}
