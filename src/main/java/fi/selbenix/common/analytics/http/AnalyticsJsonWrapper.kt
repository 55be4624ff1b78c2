package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import java.util.Date

/**
 * Analytics values as a JSON object; [toString] gives the JSON text. Values are written as Gson
 * writes them (maps, lists, arrays, numbers, ...), dates as RFC 3339 strings; a value Gson cannot
 * write is sent as its string form.
 */
class AnalyticsJsonWrapper(private val values: Map<String, *>) {

    fun toJsonObject(): JsonObject =
        JsonObject().apply {
            for ((key, value) in values) {
                add(key, toJson(value))
            }
        }

    override fun toString(): String = gson.toJson(toJsonObject())

    companion object {
        private val gson: Gson = GsonProvider.defaultGson.newBuilder()
            .registerTypeHierarchyAdapter(
                Date::class.java,
                JsonSerializer<Date> { date, _, _ -> JsonPrimitive(DateFormatProvider.formatRFC3339(date)) },
            )
            .create()

        private fun toJson(value: Any?): JsonElement {
            if (value == null) return JsonNull.INSTANCE
            return try {
                gson.toJsonTree(value)
            } catch (e: RuntimeException) {
                Log.warn("Analytics value of ${value.javaClass.name} written as text: $e")
                JsonPrimitive(value.toString())
            }
        }
    }
}
