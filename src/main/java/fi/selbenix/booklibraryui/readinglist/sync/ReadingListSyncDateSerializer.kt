package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.appconfig.DateFormatFactory
import java.lang.reflect.Type
import java.util.Date

/** Writes dates of the reading list sync and its stores as UTC with milliseconds and an offset. */
class ReadingListSyncDateSerializer : JsonSerializer<Date> {
    private val format = DateFormatFactory.readingListDateFormat()

    override fun serialize(src: Date?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        if (src == null) return JsonNull.INSTANCE
        return synchronized(format) { JsonPrimitive(format.format(src)) }
    }
}
