package coil3.network.cachecontrol.internal

import kotlinx.datetime.UtcOffset
import kotlinx.datetime.format.DateTimeFormatBuilder
import kotlinx.datetime.format.DayOfWeekNames
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.alternativeParsing
import kotlinx.datetime.format.char
import kotlinx.datetime.format.optional

/**
 * Builds the date-time format used in HTTP headers such as `Expires` and `Last-Modified`,
 * e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
 */
internal class BrowserDateTimeFormatBuilder : (DateTimeFormatBuilder.WithDateTimeComponents) -> Unit {
    override fun invoke(builder: DateTimeFormatBuilder.WithDateTimeComponents) {
        // optional day of the week and a comma
        builder.alternativeParsing(
            {
                // missing day of the week
                BROWSER_DATE_TIME_FORMAT
            }
        ) {
            // In each alternativeParsing call the trailing block is the form written when
            // formatting, and the other blocks are only accepted when parsing.
            dayOfWeek(DayOfWeekNames.ENGLISH_ABBREVIATED)
            // Writes ", " after the day name; a day name followed by a single space is also
            // accepted when parsing.
            alternativeParsing(
                {
                    char(' ')
                }
            ) {
                chars(", ")
            }
        }

        // day of month, e.g. 4, 14
        builder.day(Padding.NONE)

        // Writes a space; a dash is also accepted when parsing.
        builder.alternativeParsing(
            {
                char('-')
            }
        ) {
            char(' ')
        }

        // Writes the abbreviated month; the full month name is also accepted when parsing.
        builder.alternativeParsing(
            {
                monthName(MonthNames.ENGLISH_FULL)
            }
        ) {
            monthName(MonthNames.ENGLISH_ABBREVIATED)
        }

        builder.alternativeParsing(
            {
                char('-')
            }
        ) {
            char(' ')
        }

        // Two-digit years are read within 1900..1999, e.g. "94" becomes 1994.
        builder.alternativeParsing(
            {
                yearTwoDigits(1900)
            }
        ) {
            year()
        }

        builder.char(' ')
        builder.hour()
        builder.char(':')
        builder.minute()
        // Seconds may be absent when parsing.
        builder.optional(":00") {
            char(':')
            second()
        }
        builder.chars(" ")

        // time zone: "UT", "Z" or an optional "GMT" offset
        builder.alternativeParsing(
            {
                chars("UT")
            },
            {
                chars("Z")
            }
        ) {
            // A zero offset is written as "GMT"; a four-digit offset such as "+0100" is also
            // accepted.
            optional("GMT") {
                offset(UtcOffset.Formats.FOUR_DIGIT_OFFSET)
            }
        }
    }
}
