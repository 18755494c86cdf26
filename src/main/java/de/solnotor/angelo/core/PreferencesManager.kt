package de.solnotor.angelo.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's stored settings, in one DataStore file that every instance shares. */
class PreferencesManager(context: Context) {
    private val store = dataStore(context.applicationContext)

    val gameVersionFlow: Flow<String> = store.data.map { it[GAME_VERSION] ?: "Not selected" }

    suspend fun setGameVersion(name: String) {
        store.edit { it[GAME_VERSION] = name }
    }

    /** How long the music app plays in front before Angelo comes back, in milliseconds. */
    val serviceDelayDefault = 1500L
    val serviceDelayFlow: Flow<Long> = store.data.map { it[SERVICE_DELAY] ?: serviceDelayDefault }

    suspend fun setServiceDelay(ms: Long) {
        store.edit { it[SERVICE_DELAY] = ms }
    }

    suspend fun resetServiceDelay() {
        store.edit { it.remove(SERVICE_DELAY) }
    }

    /** The name of the chosen music service, null when none is stored. */
    val serviceFlow: Flow<String?> = store.data.map { it[SERVICE] }

    private companion object {
        val GAME_VERSION = stringPreferencesKey("game_version")
        val SERVICE_DELAY = longPreferencesKey("service_delay")
        val SERVICE = stringPreferencesKey("service")
        var shared: Pair<Context, DataStore<Preferences>>? = null

        // A new application context (a new process, or a new test) gets its own store.
        @Synchronized
        fun dataStore(app: Context) = shared?.takeIf { it.first === app }?.second
            ?: PreferenceDataStoreFactory.create { app.preferencesDataStoreFile("settings") }
                .also { shared = app to it }
    }
}
