package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParsePosition
import java.util.Date

/**
 * Gson adapter for [Date]: a date string is read with the first of [dateFormats] that parses all
 * of it, and a date is written with the first format, so what it writes it can read back.
 */
class DateParser(
    private val dateFormats: List<DateFormat> = listOf(
        DateFormatFactory.millisecondsWithZDateFormat(),
        DateFormatFactory.booksJsonDateFormat(),
        DateFormatFactory.readingListDateFormat(),
        DateFormatFactory.readingListFallbackDateFormat(),
    ),
) : JsonDeserializer<Date>, JsonSerializer<Date> {

    init {
        require(dateFormats.isNotEmpty()) { "DateParser needs at least one date format" }
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
        if (json.isJsonNull) return null
        val string = (json as? JsonPrimitive)?.takeIf { it.isString }?.asString
            ?: throw JsonParseException("Expected a date string, got $json")
        // The formats are shared by the threads using this Gson, and DateFormat is not thread-safe.
        synchronized(dateFormats) {
            for (format in dateFormats) {
                val position = ParsePosition(0)
                val date = format.parse(string, position)
                if (date != null && position.index == string.length) return date
            }
        }
        throw JsonParseException("Unparseable date: $string")
    }

    override fun serialize(src: Date?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        if (src == null) return JsonNull.INSTANCE
        return synchronized(dateFormats) { JsonPrimitive(dateFormats.first().format(src)) }
    }
}
