/*
 * Keeps app settings as one JSON string in private preferences and publishes them through a
 * StateFlow. The stored value is decoded once at construction, and if it fails to decode the
 * defaults are used instead. The update method then applies a transform under a lock and writes
 * back only when the result has changed.
 */
package pl.veldatro.przystanek.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import pl.veldatro.przystanek.core.AppSettings
import timber.log.Timber

/** Repozytorium ustawień trzymane jako pojedynczy blob JSON. */
class SettingsRepo(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Declared after prefs and json because load runs during construction and uses both.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<AppSettings> = _state
    val value: AppSettings get() = _state.value

    private fun load(): AppSettings {
        val raw = prefs.getString("json", null) ?: return AppSettings()
        return runCatching { json.decodeFromString<AppSettings>(raw).migrated() }
            .onFailure { Timber.w(it, "Nie udało się wczytać ustawień") }
            .getOrDefault(AppSettings())
    }

    @Synchronized
    fun update(f: (AppSettings) -> AppSettings) {
        // Inside also, _state.value still holds the old settings, so an unchanged result skips the
        // write.
        _state.value = f(_state.value).also {
            if (it != _state.value) {
                prefs.edit().putString("json", json.encodeToString(it)).apply()
            }
        }
    }
}
