package fi.selbenix.common.appconfig

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The date formats of the books services' JSON. Each call gives a new format (SimpleDateFormat is
 * not thread-safe), strict and in UTC.
 */
object DateFormatFactory {
    /** e.g. 2024-05-01T09:30:00.250Z */
    fun millisecondsWithZDateFormat(): DateFormat = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /** Book metadata dates, e.g. 2024-05-01T09:30:00Z */
    fun booksJsonDateFormat(): DateFormat = utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

    /** Reading list sync dates with milliseconds and an offset, e.g. 2024-05-01T12:30:00.250+03:00 */
    fun readingListDateFormat(): DateFormat = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

    /** Reading list sync dates without milliseconds, e.g. 2024-05-01T12:30:00+03:00 */
    fun readingListFallbackDateFormat(): DateFormat = utcFormat("yyyy-MM-dd'T'HH:mm:ssXXX")

    private fun utcFormat(pattern: String): DateFormat =
        SimpleDateFormat(pattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }
}
