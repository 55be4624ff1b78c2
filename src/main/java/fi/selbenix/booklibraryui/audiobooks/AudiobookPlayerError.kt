package fi.selbenix.booklibraryui.audiobooks

/** An error of the player that the player screen shows to the user. */
sealed class AudiobookPlayerError {
    /** Playback failed; [exceptionMessage] is the failure's own message. */
    data class General(val exceptionMessage: String?) : AudiobookPlayerError()
}
