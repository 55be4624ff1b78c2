package fi.selbenix.booklibraryui.readbookslist

import android.app.Activity
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Kind
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.epub3.Epub3EventListener
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.mergeMetadataToList
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Orientation
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable

/**
 * Marks items read in the [readBooksListStore] when they are finished: an audiobook or podcast
 * episode whose last track has played to its end, and an Editions issue whose last page was
 * reached ([editionsCompleted], when the app has Editions), and an EPUB read to its end in either
 * reader. A book is marked with all of its
 * formats, so its text and its audiobook both count as read.
 */
class BookCompletionListener(
    private val readBooksListStore: ReadBooksListStore,
    editionsCompleted: Observable<Guid>?,
) : PlayerEventListener, ReaderUiEventListener, Epub3EventListener {

    init {
        editionsCompleted?.subscribeBy { onBookCompleted(it) }
    }

    /**
     * The player stops when its last track ends (it then moves back to the start), so a stop while
     * the last entry of the table of contents is loaded finishes the item. Music is never "read".
     */
    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        if (state != PlayerEventListener.State.STOPPED) return
        val audiobook = audiobookPlayer.audiobook
        if (audiobook.kind == Kind.MUSIC) return
        val toc = audiobook.latestToc ?: return
        val entry = audiobookPlayer.currentTocEntry ?: return
        if (toc.nextTocEntry(entry) != null) return
        // A podcast series plays as one item; what was finished is its episode.
        onBookCompleted(if (audiobook.kind == Kind.PODCAST) entry.guid else audiobook.guid)
    }

    /** A page turn that reaches the end of the book finishes it. */
    override fun onNavigatedToPage(activity: Activity, book: Book, fromPageIndex: Int, toPageIndex: Int) {
        val marker = book.positionMarker ?: return
        if (marker.bookProgress >= 1.0) {
            onBookCompleted(book.guid)
        }
    }

    /** Reaching the end of the book in the EPUB3 reader finishes it. */
    override fun onDidProgress(bookGuid: Guid, progress: Double, canSkipWrite: Boolean) {
        if (progress >= 1.0) {
            onBookCompleted(bookGuid)
        }
    }

    // The readers' other events do not tell whether a book was finished.
    override fun onTocOpened(activity: Activity, book: Book) = Unit

    override fun onTocClosed(activity: Activity, book: Book) = Unit

    override fun onLayoutChanged(activity: Activity, book: Book, orientation: Orientation, displayOptions: Int, numberOfColumns: Int) = Unit

    override fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int) = Unit

    override fun onThemeChanged(activity: Activity, book: Book, theme: String) = Unit

    override fun onDismissed(activity: Activity, book: Book) = Unit

    override fun onPresented(activity: Activity, book: Book, theme: String, orientation: Orientation) = Unit

    override fun onPresented(bookGuid: Guid) = Unit

    override fun onDismissed(bookGuid: Guid) = Unit

    /** Marks [guid] read, together with the other formats its metadata lists. */
    fun onBookCompleted(guid: Guid) {
        Log.debug { "Completed: $guid" }
        Provider.appContentProvider.single
            .flatMap { it.itemMetadata(listOf(guid)) }
            .subscribeBy(
                onSuccess = { onCompletedBooks(guid, it) },
                onError = {
                    Log.warn(it)
                    onCompletedBooks(guid, emptyList())
                },
            )
    }

    private fun onCompletedBooks(guid: Guid, metadata: List<Metadata>) {
        val guids = (listOf(guid) + mergeMetadataToList(metadata).flatMap { it.guids() }).distinct()
        readBooksListStore.setCompleted(guids, true)
    }
}
