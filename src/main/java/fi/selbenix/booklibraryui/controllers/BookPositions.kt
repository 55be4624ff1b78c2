package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.rxjava.Single

/**
 * Tells the screens that show reading or listening progress (covers, details) when the position
 * of an item may have changed, so they can read it again. The audiobook player's positions are
 * stored when it pauses or stops, so each such event is passed on for the item played (for a
 * podcast series played per episode, the episode). Used on the main thread.
 */
class BookPositions(private val bookLibrary: BookLibrary) : PlayerEventListener {

    private val listeners = mutableMapOf<Guid, MutableSet<PositionUpdate>>()

    fun register(guid: Guid, listener: PositionUpdate) {
        listeners.getOrPut(guid) { mutableSetOf() }.add(listener)
    }

    fun unregister(guid: Guid, listener: PositionUpdate) {
        val set = listeners[guid] ?: return
        set.remove(listener)
        if (set.isEmpty()) listeners.remove(guid)
    }

    /** Tells the listeners of [guid] that its position changed. */
    fun notifyPositionChanged(guid: Guid) {
        // A copy, so a listener may unregister itself while it is called.
        val toNotify = listeners[guid]?.toList() ?: return
        val (withPositions, withoutPositions) = toNotify.partition { it.readsPositions }
        withoutPositions.forEach { it.onPositionChanged(guid, null, null, null) }
        if (withPositions.isNotEmpty()) {
            bookLibrary.positions(guid) { marker, position, locator ->
                withPositions.forEach { it.onPositionChanged(guid, marker, position, locator) }
            }
        }
    }

    /**
     * Tells the listeners of [guid] its positions again, e.g. when a screen comes back and a
     * reader may have moved on meanwhile.
     */
    fun requestUpdate(guid: Guid) {
        notifyPositionChanged(guid)
    }

    /** The last positions of each of [guids], as [positions] gives them: EPUB markers, audio positions, EPUB3 locators. */
    fun positions(guids: List<Guid>): Single<Triple<Map<Guid, PositionMarker?>, Map<Guid, Position?>, Map<Guid, Epub3Locator?>>> =
        Single.create { emitter ->
            positions(guids) { epubPositions, audiobookPositions, epub3Locators ->
                emitter.onSuccessIfNotDisposed(Triple(epubPositions, audiobookPositions, epub3Locators))
            }
        }

    /**
     * Calls [callback] on the main thread, once, with the last positions of each of [guids]: in
     * the page-based EPUB reader, in the audio player and in the EPUB3 reader, by guid (null for
     * a guid that has no position of that kind).
     */
    fun positions(
        guids: List<Guid>,
        callback: (
            epubPositions: Map<Guid, PositionMarker?>,
            audiobookPositions: Map<Guid, Position?>,
            epub3Locators: Map<Guid, Epub3Locator?>,
        ) -> Unit,
    ) {
        val epubPositions = HashMap<Guid, PositionMarker?>()
        val audiobookPositions = HashMap<Guid, Position?>()
        val epub3Locators = HashMap<Guid, Epub3Locator?>()
        val pending = guids.distinct()
        if (pending.isEmpty()) {
            launchWithOuterScope(Scopes.main) { callback(epubPositions, audiobookPositions, epub3Locators) }
            return
        }
        var remaining = pending.size
        for (guid in pending) {
            bookLibrary.positions(guid) { marker, position, locator ->
                epubPositions[guid] = marker
                audiobookPositions[guid] = position
                epub3Locators[guid] = locator
                remaining--
                if (remaining == 0) {
                    callback(epubPositions, audiobookPositions, epub3Locators)
                }
            }
        }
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
