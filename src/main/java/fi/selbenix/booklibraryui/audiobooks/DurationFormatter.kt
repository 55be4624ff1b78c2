/*
 * Splits a whole number of seconds into hours, minutes and leftover seconds, and renders them
 * either as spoken-style text from plural string resources or as a compact clock-style string. The
 * stateless object repeats the same integer split in both functions, so a change to one split
 * should be matched in the other.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.res.Resources

import fi.selbenix.booklibraryui.R

internal object DurationFormatter {

    /**
     * This will return a human-readable text with separate words for hours, minutes and seconds.
     * Seconds can be excluded with [includeSeconds].
     */
    fun accessibilityFormatSeconds(resources: Resources, totalSeconds: Int, includeSeconds: Boolean = true): String {
        // Integer division drives the split. For example, 3909 seconds gives 65 total minutes, 1
        // hour, 5 minutes and 3909 - 300 - 3600 = 9 seconds.
        val totalMinutes = totalSeconds / 60
        val hours = totalMinutes / 60
        val minutes = totalMinutes - (hours * 60)
        val seconds = totalSeconds - (minutes * 60) - (hours * 3600)

        val hoursLabel = if (hours > 0) {
            resources.getQuantityString(R.plurals.booklibraryui_duration_hours, hours, hours)
        } else {
            ""
        }

        val minutesLabel = if (minutes > 0) {
            resources.getQuantityString(R.plurals.booklibraryui_duration_minutes, minutes, minutes)
        } else {
            ""
        }

        // Each part is included only when it is above zero.
        val secondsLabel = if (includeSeconds && seconds > 0) {
            resources.getQuantityString(R.plurals.booklibraryui_duration_seconds, seconds, seconds)
        } else {
            ""
        }

        // Blank labels are dropped and the rest are joined with the default ", " separator, so
        // zero seconds gives an empty string.
        return listOf(hoursLabel, minutesLabel, secondsLabel).filter { it.isNotBlank() }.joinToString()
    }

    /**
     * Formats the duration as a compact clock-style string, e.g. "1:05:09" with the defaults.
     */
    fun formatSeconds(
        totalSeconds: Int,
        hourSeparator: String = ":",
        minuteSeparator: String = ":",
        padMinutes: Boolean = true,
        secondsSuffix: String = "",
        showSeconds: Boolean = true,
        padSeconds: Boolean = true
    ): String {
        val totalMinutes = totalSeconds / 60
        val hours = totalMinutes / 60
        val minutes = totalMinutes - (hours * 60)
        val seconds = totalSeconds - (minutes * 60) - (hours * 3600)

        val secondsString = if (showSeconds) {
            val secondsPadded = if (seconds < 10 && padSeconds) "0$seconds" else seconds
            "$secondsPadded$secondsSuffix"
        } else ""

        // Without hours, minutes are never padded. For example, 65 seconds gives "1:05".
        return if (hours != 0) {
            val minutesAbs = if (minutes < 10) {
                if (padMinutes) "0$minutes" else "$minutes"
            } else {
                "$minutes"
            }
            "$hours$hourSeparator$minutesAbs$minuteSeparator$secondsString"
        } else {
            "$minutes$minuteSeparator$secondsString"
        }
    }
}
