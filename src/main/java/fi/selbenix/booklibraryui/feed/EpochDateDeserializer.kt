/*
 * Gson deserializer that reads a JSON number as epoch milliseconds and wraps it in a Date,
 * returning null when the element is missing or cannot be read as a long.
 */
package fi.selbenix.booklibraryui.feed

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import fi.selbenix.common.Log

import java.lang.reflect.Type
import java.util.Date

/**
 * This Class casts epoch timestamp (milliseconds) to a Date
 */
class EpochDateDeserializer : JsonDeserializer<Date?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
        val jsonLong = try {
            json?.asLong
        } catch (e: Exception) {
            // A bad value is logged and becomes null instead of aborting the whole parse.
            Log.warn(e)
            null
        }
        return jsonLong?.let { Date(it) }
    }
}
