/*
 * Gives Gson a Date deserializer that hands every value to a DateParser built over four
 * DateFormatFactory formats.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.JsonDeserializer
import fi.selbenix.common.appconfig.DateFormatFactory
import fi.selbenix.common.appconfig.DateParser
import java.util.Date

/** Reads the dates of the reading list sync: with or without milliseconds, offset or "Z". */
object ReadingListSyncDateDeserializerFactory {
    /**
     * Lets Java code call create() on the class itself rather than through INSTANCE.
     */
    @JvmStatic
    fun create(): JsonDeserializer<Date> {
        val parser = DateParser(
            listOf(
                DateFormatFactory.readingListDateFormat(),
                DateFormatFactory.readingListFallbackDateFormat(),
                DateFormatFactory.millisecondsWithZDateFormat(),
                DateFormatFactory.booksJsonDateFormat(),
            )
        )
        // Each create() call builds its own parser, and the lambda passes Gson's arguments on
        // unchanged.
        return JsonDeserializer { json, typeOfT, context -> parser.deserialize(json, typeOfT, context) }
    }
}
