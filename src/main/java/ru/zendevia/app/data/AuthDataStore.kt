/*
 * Adds a Context extension giving the Preferences DataStore backed by the file named "auth".
 */
package ru.zendevia.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
