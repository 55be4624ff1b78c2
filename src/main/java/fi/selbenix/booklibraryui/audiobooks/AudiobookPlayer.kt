package fi.selbenix.booklibraryui.audiobooks

/**
 * Plays one [audiobook] through a media3 [AudiobookAudioPlayer]. Once invalidated (for example
 * when the audiobook's download is stopped) playback is stopped, the player released and this
 * instance is not used again; the library then makes a new one on request.
 */
class AudiobookPlayer internal constructor(
    val audiobook: Audiobook,
    private val audioPlayer: AudiobookAudioPlayer,
    private val onInvalidated: (AudiobookPlayer) -> Unit,
) {
    var invalidated: Boolean = false
        private set

    /** The TOC entry loaded in the player, null before anything is prepared. */
    val currentTocEntry: TocEntry?
        get() = audioPlayer.currentTocEntry

    fun invalidate() {
        if (invalidated) return
        invalidated = true
        audioPlayer.stop()
        audioPlayer.release()
        onInvalidated(this)
    }
}
