package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Keeps a config document: its JSON text is stored in [preferences] under [key] and parsed with
 * [serializer]. The stored copy is read when the store is made, so the last config is available
 * before any download.
 */
open class ConfigStore<T : Any>(
    private val serializer: KSerializer<T>,
    private val preferences: SharedPreferences,
    private val key: String,
    private val json: Json = JsonSerialization.default,
) {
    private class Entry<T>(val jsonString: String, val config: T)

    @Volatile
    private var entry: Entry<T>? = null
    private val subject: BehaviorSubject<T> = BehaviorSubject.create()

    init {
        preferences.getString(key, null)?.let { stored ->
            val config = parse(stored)
            if (config != null) {
                entry = Entry(stored, config)
                subject.onNext(config)
            } else {
                // A stored copy this build cannot read is dropped, so the next download is not
                // answered as unchanged against it.
                preferences.edit { remove(key) }
            }
        }
    }

    /** The current config, or null before one has been stored. */
    val config: T?
        get() = entry?.config

    /** The JSON text of the current config, or null before one has been stored. */
    val configJsonString: String?
        get() = entry?.jsonString

    /** Emits the current config and every later one. */
    val configListener: CurrentValueObservable<T> = CurrentValueObservable(subject)

    /**
     * Parses [jsonString] and, when it is a valid config, makes it the current one, stores it
     * and notifies [configListener]. Returns false, keeping the current config, when it cannot
     * be parsed.
     */
    fun update(jsonString: String): Boolean {
        val config = parse(jsonString) ?: return false
        synchronized(this) {
            entry = Entry(jsonString, config)
            preferences.edit { putString(key, jsonString) }
        }
        subject.onNext(config)
        return true
    }

    private fun parse(jsonString: String): T? =
        try {
            json.decodeFromString(serializer, jsonString)
        } catch (e: SerializationException) {
            Log.warn("Could not parse the config stored as $key", e)
            null
        } catch (e: IllegalArgumentException) {
            Log.warn("Could not parse the config stored as $key", e)
            null
        }
}
