/*
 * Turns reader and player events from a BookLibrary into three streams of book positions: page
 * turns give EPUB markers, audiobook playback gives audio positions, and EPUB3 progress gives
 * EPUB3 positions. The constructor registers the listeners, and onDestroy must remove them. Each
 * event asks bookLibrary.positions for the book's current values and publishes only the value that
 * matches its stream, skipping nulls. While a non-music audiobook plays, a handler repeats the
 * audio lookup every five seconds until playback leaves the playing state.
 */
package fi.selbenix.booklibraryui.position

import android.app.Activity
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.PlaybackMetadata
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.epub3.Epub3EventListener
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Orientation
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class PositionEventBridge(private val bookLibrary: BookLibrary) {

    private val audiobooksAnalyticsListener: PlayerEventListener =
        object : PlayerEventListener {
            override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
                val kind = audiobookPlayer.audiobook.kind
                // With per-track metadata the position belongs to the current table-of-contents
                // entry, so a player with no current entry yields null and the next line drops the
                // event.
                val bookGuid: Guid? = when (audiobookPlayer.metadata) {
                    is PlaybackMetadata.PerTrack -> audiobookPlayer.currentTocEntry?.guid
                    is PlaybackMetadata.Full -> audiobookPlayer.guid
                }
                bookGuid ?: return

                when (state) {
                    PlayerEventListener.State.PLAYING -> {
                        // Polling publishes its first value only after 5000 ms, so nothing is sent
                        // at the moment playback starts; music never produces audio positions.
                        if (kind != Kind.MUSIC) {
                            pollAudio(bookGuid)
                        }
                    }
                    PlayerEventListener.State.PAUSED,
                    PlayerEventListener.State.STOPPED,
                    PlayerEventListener.State.NONE -> {
                        if (kind != Kind.MUSIC) {
                            // One last read records where playback stopped before polling is
                            // cancelled; the cancel also runs for music, clearing any poll left
                            // from an earlier non-music item.
                            updateAudioPosition(bookGuid)
                        }
                        audioPollHandler.removeCallbacksAndMessages(null)
                    }
                    PlayerEventListener.State.UNKNOWN -> { /* noop */ }
                }
            }
        }

    private val booksAnalyticsListener: ReaderUiEventListener =
        object : ReaderUiEventListener {
            override fun onTocOpened(activity: Activity, book: Book) {}

            override fun onTocClosed(activity: Activity, book: Book) {}

            // Page navigation is the only reader callback that publishes; the page indexes are
            // unused because the marker is read back from the library.
            override fun onNavigatedToPage(activity: Activity, book: Book, fromPageIndex: Int, toPageIndex: Int) {
                onPageChanged(book.guid)
            }

            override fun onLayoutChanged(activity: Activity, book: Book, orientation: Orientation, displayOptions: Int, numberOfColumns: Int) {}

            override fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int) {}

            override fun onThemeChanged(activity: Activity, book: Book, theme: String) {}

            override fun onDismissed(activity: Activity, book: Book) {}

            override fun onPresented(activity: Activity, book: Book, theme: String, orientation: Orientation) {}
        }

    private val epub3EventListener: Epub3EventListener =
        object : Epub3EventListener {
            // progress and canSkipWrite are ignored; the position is reread from the library each
            // time.
            override fun onDidProgress(bookGuid: Guid, progress: Double, canSkipWrite: Boolean) {
                updateEpub3Position(bookGuid)
            }

            override fun onPresented(bookGuid: Guid) {}

            override fun onDismissed(bookGuid: Guid) {}
        }

    private val audioPublisher: PublishSubject<BookAudioPosition> = PublishSubject.create()
    private val epubPublisher: PublishSubject<BookEpubPosition> = PublishSubject.create()
    private val epub3Publisher: PublishSubject<BookEpub3Position> = PublishSubject.create()
    /**
     * pollAudio and the state listener share this handler. The class clears it with
     * removeCallbacksAndMessages(null), which drops every pending tick, so no other code may post
     * to it.
     */
    private val audioPollHandler = AndroidVersionUtils.currentLooperHandler()

    init {
        bookLibrary.addBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.addAudiobookPlayerEventListener(audiobooksAnalyticsListener)
        bookLibrary.addEpub3AnalyticsListener(epub3EventListener)
    }

    /**
     * Exposed as Observable so callers can subscribe but cannot push values into the subjects.
     */
    val audioObservable: Observable<BookAudioPosition>
        get() = audioPublisher

    val epubObservable: Observable<BookEpubPosition>
        get() = epubPublisher

    val epub3Observable: Observable<BookEpub3Position>
        get() = epub3Publisher

    /**
     * Call this when the bridge is no longer needed. Without it the library keeps calling into
     * this object and audio polling goes on.
     */
    fun onDestroy() {
        bookLibrary.removeBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.removeAudiobookPlayerEventListener(audiobooksAnalyticsListener)
        bookLibrary.removeEpub3AnalyticsListener(epub3EventListener)
        audioPollHandler.removeCallbacksAndMessages(null)
    }

    private fun onPageChanged(guid: Guid) {
        // The callback receives the marker, the audio position and the EPUB3 position; this method
        // reads only the first.
        bookLibrary.positions(guid) { marker, _, _ ->
            if (marker != null) {
                epubPublisher.onNext(BookEpubPosition(guid, marker))
            }
        }
    }

    private fun pollAudio(bookGuid: Guid) {
        // Clearing first keeps a single poll chain, even when PLAYING is reported twice or the
        // book changes; the latest bookGuid wins.
        audioPollHandler.removeCallbacksAndMessages(null)
        // Each tick publishes and then reschedules itself: playback starting at 0 s gives reads at
        // 5 s, 10 s, 15 s and so on, until a non-playing state clears the handler.
        val tick: () -> Unit = {
            updateAudioPosition(bookGuid)
            pollAudio(bookGuid)
        }
        audioPollHandler.postDelayed(5000L, tick)
    }

    private fun updateAudioPosition(bookGuid: Guid) {
        // Only the second callback value, the audio position, is used here.
        bookLibrary.positions(bookGuid) { _, position, _ ->
            if (position != null) {
                audioPublisher.onNext(BookAudioPosition(bookGuid, position))
            }
        }
    }

    private fun updateEpub3Position(bookGuid: Guid) {
        // Only the third callback value, the EPUB3 position, is used here.
        bookLibrary.positions(bookGuid) { _, _, position ->
            if (position != null) {
                epub3Publisher.onNext(BookEpub3Position(bookGuid, position))
            }
        }
    }
}
