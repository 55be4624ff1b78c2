package fi.selbenix.booklibraryui.extensions

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter

/**
 * A length in whole hours and minutes, e.g. "10h 05min", or null when [totalSeconds] is unknown.
 */
internal fun DurationFormatter.formatDuration(context: Context, totalSeconds: Int?): String? {
    totalSeconds ?: return null
    return formatSeconds(
        totalSeconds,
        hourSeparator = context.getString(R.string.audiobooksTotalTimeRemainingHoursSeparator),
        minuteSeparator = context.getString(R.string.audiobooksTotalTimeRemainingMinutesSeparator),
        showSeconds = false
    )
}
