package fi.selbenix.booklibraryui.audiobooks

/**
 * The playback speeds offered to the listener and the one used when none has been chosen.
 * [speeds] is indexed by [PlaybackSpeed.ordinal] (the stored preference value).
 */
object PlaybackSpeedProvider {
    val speeds: List<PlaybackSpeed> = PlaybackSpeed.entries

    val default: PlaybackSpeed = PlaybackSpeed.SPEED_1_0
}
