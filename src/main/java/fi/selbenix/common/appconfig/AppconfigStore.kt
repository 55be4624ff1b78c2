package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.rx.CurrentValueObservable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The [ConfigStore] of the app config (appconfig): the same store, with its members under the
 * appconfig names.
 */
class AppconfigStore<T : Any>(
    serializer: KSerializer<T>,
    preferences: SharedPreferences,
    key: String,
    json: Json = JsonSerialization.default,
) : ConfigStore<T>(serializer, preferences, key, json) {

    /** The current appconfig, or null before one has been stored. */
    val appconfig: T?
        get() = config

    /** The JSON text of the current appconfig, or null before one has been stored. */
    val appconfigJsonString: String?
        get() = configJsonString

    /** Emits the current appconfig and every later one. */
    val appconfigListener: CurrentValueObservable<T>
        get() = configListener
}
