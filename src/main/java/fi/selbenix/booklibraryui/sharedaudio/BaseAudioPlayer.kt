package fi.selbenix.booklibraryui.sharedaudio

/** The controls the host gets of an audio player (the live audio player, or a dummy one). */
interface BaseAudioPlayer {
    fun isPlaying(): Boolean

    fun pause()

    fun stop()

    fun togglePlay()
}
