package fi.selbenix.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Parsing and formatting of the ISO 8601 / RFC 3339 dates the services use. */
object DateFormatProvider {
    private val withTimeZone = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")
    private val withoutTimeZone = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }

    private fun parse(patterns: List<String>, string: String): Date? {
        for (pattern in patterns) {
            try {
                return format(pattern).parse(string.trim())
            } catch (e: ParseException) {
                // tries the next pattern
            }
        }
        return null
    }

    /** A date with an offset or "Z" (e.g. 2024-05-01T12:00:00+03:00); null when unparsable. */
    @JvmStatic
    fun parseWithTimeZone(string: String?): Date? = string?.let { parse(withTimeZone, it) }

    /** A date without an offset, read as UTC (e.g. 2024-05-01T12:00:00); null when unparsable. */
    @JvmStatic
    fun parseWithoutTimeZone(string: String?): Date? = string?.let { parse(withoutTimeZone, it) }

    /** RFC 3339 in UTC, e.g. 2024-05-01T09:00:00Z; null for a null date. */
    @JvmStatic
    fun formatRFC3339(date: Date?): String? = date?.let { format("yyyy-MM-dd'T'HH:mm:ssXXX").format(it) }
}
