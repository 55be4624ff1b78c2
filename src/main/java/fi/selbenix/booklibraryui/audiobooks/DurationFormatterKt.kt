/*
 * Wraps the spoken duration, with seconds always left out, in one of two remaining-time string
 * resources. These are extension functions on DurationFormatter, and `secondsElapsed` is passed
 * through unchanged as the duration to phrase.
 */
@file:JvmName("DurationFormatterKt")

package fi.selbenix.booklibraryui.audiobooks

import android.content.res.Resources

import fi.selbenix.booklibraryui.R

internal fun DurationFormatter.accessibilityTimeRemaining(resources: Resources, secondsElapsed: Int): String =
    resources.getString(R.string.audiobooksTotalTimeRemaining, accessibilityFormatSeconds(resources, secondsElapsed, false))

internal fun DurationFormatter.accessibilityTotalTimeRemaining(resources: Resources, secondsElapsed: Int): String =
    resources.getString(R.string.booklibraryui_total_duration_left, accessibilityFormatSeconds(resources, secondsElapsed, false))
