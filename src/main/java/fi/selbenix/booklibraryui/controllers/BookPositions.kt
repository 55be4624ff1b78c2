package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid

/**
 * Tells the screens that show reading or listening progress (covers, details) when the position
 * of an item may have changed, so they can read it again. The audiobook player's positions are
 * stored when it pauses or stops, so each such event is passed on for the item played (for a
 * podcast series played per episode, the episode). Used on the main thread.
 */
class BookPositions(private val bookLibrary: BookLibrary) : PlayerEventListener {

    fun interface PositionListener {
        fun onPositionChanged(guid: Guid)
    }

    private val listeners = mutableMapOf<Guid, MutableSet<PositionListener>>()

    fun register(guid: Guid, listener: PositionListener) {
        listeners.getOrPut(guid) { mutableSetOf() }.add(listener)
    }

    fun unregister(guid: Guid, listener: PositionListener) {
        val set = listeners[guid] ?: return
        set.remove(listener)
        if (set.isEmpty()) listeners.remove(guid)
    }

    /** Tells the listeners of [guid] that its position changed. */
    fun notifyPositionChanged(guid: Guid) {
        // A copy, so a listener may unregister itself while it is called.
        listeners[guid]?.toList()?.forEach { it.onPositionChanged(guid) }
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        when (state) {
            PlayerEventListener.State.PAUSED,
            PlayerEventListener.State.STOPPED,
            PlayerEventListener.State.NONE -> {
                val audiobook = audiobookPlayer.audiobook
                val guid = if (audiobook.kind == Kind.PODCAST) {
                    audiobookPlayer.currentTocEntry?.guid ?: return
                } else {
                    audiobook.guid
                }
                // The entry of the item's other format shows the same progress.
                notifyPositionChanged(guid)
                bookLibrary.book(guid)?.secondaryGuid?.let { notifyPositionChanged(it) }
            }
            PlayerEventListener.State.PLAYING,
            PlayerEventListener.State.UNKNOWN -> Unit
        }
    }
}
