package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * The playback speeds offered to the listener and the one used when none has been chosen.
 * [speeds] is indexed by [PlaybackSpeed.ordinal] (the stored preference value).
 */
object PlaybackSpeedProvider {
    val speeds: List<PlaybackSpeed> = PlaybackSpeed.entries

    val default: PlaybackSpeed = PlaybackSpeed.SPEED_1_0

    /** The listener's chosen speed (the preference the live audio player keeps too), else [default]. */
    fun stored(context: Context): PlaybackSpeed =
        speeds.getOrNull(AndroidVersionUtils.legacyPreferences(context).getInt(PREFERENCE, default.ordinal)) ?: default

    fun store(context: Context, speed: PlaybackSpeed) {
        AndroidVersionUtils.legacyPreferences(context).edit().putInt(PREFERENCE, speed.ordinal).apply()
    }

    private const val PREFERENCE = "RichieAudiobooksPlaybackSpeed"
}
