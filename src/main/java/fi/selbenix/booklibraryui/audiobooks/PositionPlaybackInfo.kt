package fi.selbenix.booklibraryui.audiobooks

/** Whether a listening position can be played in an audiobook, and where it falls. */
sealed class PositionPlaybackInfo

/**
 * The position maps into the audiobook: [audiobookPositionMillis] counts from the start of the
 * book, [intraAudioFilePositionMillis] from the start of the position's own audio file.
 */
data class PositionPlaybackAvailable(
    val audiobookPositionMillis: Long,
    val intraAudioFilePositionMillis: Long
) : PositionPlaybackInfo()

/** The audiobook has no tracks (or no position was given), so nothing can be played. */
object PositionPlaybackNotAvailable : PositionPlaybackInfo()
