package fi.selbenix.booklibraryui.audiobooks

/** Told when an audiobook player's playback state changes. */
interface PlayerEventListener {
    enum class State {
        PLAYING,
        PAUSED,
        STOPPED,

        /** No item is loaded in the player. */
        NONE,
        UNKNOWN,
    }

    fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: State)
}
