package fi.selbenix.booklibraryui.library

import android.content.Context
import android.content.Intent
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Edition
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackInfo
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.epub3.Epub3DownloadSession
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.internal.catalog.CatalogEntry
import java.io.File
import java.util.UUID

/**
 * One item of the user's book library: a book (its text, its audiobook or both), an album or a
 * podcast, by its guid. [editionsId] is the Editions issue of an e-paper book, [secondaryGuid] the
 * guid of the item's other format. The downloaded content itself lives in the format libraries,
 * which the entry reaches through its [Delegate] (the [BookLibrary]).
 */
class BookLibraryEntry(
    private val delegate: Delegate,
    override val guid: Guid,
    editionsId: UUID? = null,
    secondaryGuid: Guid? = null,
    kind: MediaKind? = null,
) : Item {
    /** What an entry needs from the library that holds it. */
    interface Delegate {
        /** The audiobook of [guid] in the audiobook library, if there is one. */
        fun audiobook(guid: Guid): Audiobook?

        /** The EPUB book of [guid] in the EPUB library, if there is one. */
        fun epub(guid: Guid): Book?

        /** The file of the EPUB3 title [guid], when it is on the device. */
        fun epub3File(guid: Guid): File?

        /** The running download of the EPUB3 title [guid], if any. */
        fun epub3Session(guid: Guid): Epub3DownloadSession?

        /** The Editions catalogue's issue [editionsId], null when the app has no Editions or the catalogue lacks it. */
        fun editionIssue(editionsId: UUID): CatalogEntry?

        /** The Editions issue [editionsId] when it is on the device, else null. */
        fun downloadedEdition(editionsId: UUID): DownloadedEdition?

        /** Called when the entry's links changed, so it can be stored again. */
        fun onEntryChanged(entry: BookLibraryEntry)
    }

    /** Where the content of one format of the entry is. */
    enum class State { NOT_DOWNLOADED, DOWNLOADING, PARTIALLY_DOWNLOADED, DOWNLOADED }

    /** Whether the content of one format of the entry can be opened now. */
    enum class PresentationState { UNPRESENTABLE, PRESENTABLE }

    /** The formats an entry's content is loaded in. */
    enum class Type { EPUB, EPUB3, EDITION, AUDIOBOOK }

    /** What happened to the loading of one format ([type]) of [bookLibraryEntry]. */
    sealed class LoadingEvent {
        abstract val bookLibraryEntry: BookLibraryEntry
        abstract val type: Type

        /** A load was asked for and is about to start. */
        data class LoadWillStart(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** The load has started. */
        data class LoadDidStart(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** The load could not be started. */
        data class LoadStartFailed(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** More of the content is on disk: [bytesDownloaded] of [bytesExpected]. */
        data class DownloadProgress(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: Type,
            val bytesDownloaded: Long,
            val bytesExpected: Long,
        ) : LoadingEvent()

        /** Everything is on disk. */
        data class LoadCompleted(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** The load ended in [failureReason]. */
        data class LoadFailed(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: Type,
            val failureReason: FailureReason,
        ) : LoadingEvent()

        /** The load was stopped before it ended. */
        data class LoadStopped(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** The content became presentable (it can be opened, e.g. enough of it is loaded) or stopped being so. */
        data class ChangedPresentationState(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()
    }

    var editionsId: UUID? = editionsId
        private set

    var secondaryGuid: Guid? = secondaryGuid
        private set

    /** Items stored before kinds were kept are books. */
    override val kind: MediaKind = kind ?: MediaKind.BOOK

    /** The Editions issue of the entry, when it is an e-paper book. */
    val edition: Edition?
        get() = editionsId?.let { Edition(it) }

    val audiobook: Audiobook?
        get() = delegate.audiobook(guid)

    /** The entry's EPUB book in the EPUB library, if it has one. */
    val epub: Book?
        get() = delegate.epub(guid)

    /** The file of the entry's EPUB3 title, when it is on the device. */
    val epub3File: File?
        get() = delegate.epub3File(guid)

    /** The entry's Editions issue in the Editions catalogue, when it has one and the app has Editions. */
    private val editionIssue: CatalogEntry?
        get() = editionsId?.let { delegate.editionIssue(it) }

    /** The entry's Editions issue when it is on the device. */
    val downloadedEdition: DownloadedEdition?
        get() = editionsId?.let { delegate.downloadedEdition(it) }

    /** The entry's audiobook in the audiobook library: loading while it has a loading state, else by its tracks on disk. */
    val audiobookState: State
        get() {
            val audiobook = audiobook ?: return State.NOT_DOWNLOADED
            if (audiobook.loadingState != null) return State.DOWNLOADING
            return when (audiobook.diskState) {
                Audiobook.DiskState.DOWNLOADED -> State.DOWNLOADED
                Audiobook.DiskState.PARTIALLY_DOWNLOADED -> State.PARTIALLY_DOWNLOADED
                Audiobook.DiskState.CREATED, Audiobook.DiskState.UNDOWNLOADED -> State.NOT_DOWNLOADED
            }
        }

    /** The audiobook can be opened once it has its tracks (they play while they download). */
    val audiobookPresentationState: PresentationState
        get() = if (audiobook?.presentationState == Audiobook.PresentationState.PRESENTABLE) {
            PresentationState.PRESENTABLE
        } else {
            PresentationState.UNPRESENTABLE
        }

    /** The entry's EPUB book in the EPUB library: loading while it has a loading state, else by its files. */
    val epubState: State
        get() {
            val book = epub ?: return State.NOT_DOWNLOADED
            if (book.loadingState != null) return State.DOWNLOADING
            return when (book.diskState) {
                Book.DiskState.DOWNLOADED -> State.DOWNLOADED
                Book.DiskState.PARTIALLY_DOWNLOADED -> State.PARTIALLY_DOWNLOADED
                Book.DiskState.UNDOWNLOADED -> State.NOT_DOWNLOADED
            }
        }

    /** The EPUB can be opened once it is wholly on the device (decrypted). */
    val epubPresentationState: PresentationState
        get() = if (epub?.diskState == Book.DiskState.DOWNLOADED) PresentationState.PRESENTABLE else PresentationState.UNPRESENTABLE

    /** The entry's EPUB3 title in the EPUB3 library: loading while its download runs, else by its file. */
    val epub3State: State
        get() = when {
            delegate.epub3Session(guid) != null -> State.DOWNLOADING
            epub3File != null -> State.DOWNLOADED
            else -> State.NOT_DOWNLOADED
        }

    /** The EPUB3 title can be opened once its file is on the device. */
    val epub3PresentationState: PresentationState
        get() = if (epub3File != null) PresentationState.PRESENTABLE else PresentationState.UNPRESENTABLE

    /**
     * The entry's Editions issue: downloaded when it is on the device. Editions does not tell of
     * running issue downloads.
     */
    val editionState: State
        get() = if (downloadedEdition != null) State.DOWNLOADED else State.NOT_DOWNLOADED

    /** The Editions issue can be opened once it is on the device. */
    val editionPresentationState: PresentationState
        get() = if (downloadedEdition != null) {
            PresentationState.PRESENTABLE
        } else {
            PresentationState.UNPRESENTABLE
        }

    private fun state(bookType: BookType): State = when (bookType) {
        BookType.Audio -> audiobookState
        BookType.Text.Epub -> epubState
        BookType.Text.Epub3 -> epub3State
        BookType.Text.Edition -> editionState
        // Any text format: the one that is furthest along.
        BookType.Text -> listOf(epubState, epub3State, editionState).maxBy { it.ordinal }
    }

    /**
     * True when every format of [bookTypes] is wholly on the device ([BookType.Text] itself: any
     * text format). With no [bookTypes], the formats the entry holds count (its audiobook, EPUB,
     * EPUB3 title, Editions issue); an entry that holds none is not downloaded.
     */
    fun isDownloaded(bookTypes: Collection<BookType>): Boolean {
        if (bookTypes.isNotEmpty()) return bookTypes.all { state(it) == State.DOWNLOADED }
        val held = listOfNotNull(
            audiobook?.let { audiobookState },
            epub?.let { epubState },
            epub3State.takeIf { it != State.NOT_DOWNLOADED },
            editionIssue?.let { editionState },
        )
        return held.isNotEmpty() && held.all { it == State.DOWNLOADED }
    }

    /** True while the content of some format of the entry is loading. */
    fun isAnythingDownloading(): Boolean =
        listOf(audiobookState, epubState, epub3State, editionState).any { it == State.DOWNLOADING }

    /**
     * How much of the loading content is on the device, 0..1; null when nothing is loading or the
     * size is not known yet.
     */
    val downloadProgress: Float?
        get() {
            val (downloaded, expected) = loadingBytes(Type.AUDIOBOOK) ?: loadingBytes(Type.EPUB)
                ?: loadingBytes(Type.EPUB3) ?: return null
            if (expected <= 0L) return null
            return (downloaded.toFloat() / expected).coerceIn(0f, 1f)
        }

    /** The bytes on the device and expected (-1 or 0: not known yet) of the loading [type] content; null when it is not loading. */
    fun loadingBytes(type: Type): Pair<Long, Long>? = when (type) {
        Type.AUDIOBOOK -> audiobook?.loadingState?.let { it.totalBytesDownloaded to it.totalExpectedByteLength }
        Type.EPUB -> epub?.loadingState?.let { it.totalBytesDownloaded to it.totalExpectedByteLength }
        Type.EPUB3 -> delegate.epub3Session(guid)?.loadingState?.let { it.totalBytesDownloaded to it.totalExpectedByteLength }
        Type.EDITION -> null
    }

    /** The live player of the entry's audiobook, null when it has none (none is made). */
    fun existingAudiobookPlayer(): AudiobookPlayer? {
        val audiobook = audiobook ?: return null
        val audiobookLibrary = Provider.audiobookLibrary.get() ?: return null
        return if (audiobookLibrary.hasAudiobookPlayer(audiobook)) audiobookLibrary.audiobookPlayer(audiobook) else null
    }

    /** The player activity intent of the entry's audiobook, null while it has nothing to play. */
    fun audiobookIntent(context: Context, position: Position? = null, metadata: Metadata? = null): Intent? =
        audiobook?.intentForPlayerActivity(context, position, metadata)

    fun playbackInfoAtPosition(position: Position): PositionPlaybackInfo? =
        audiobook?.playbackInfoAtPosition(position)

    /** Links the entry to its Editions issue and its other format; unchanged values are kept. */
    fun link(editionsId: UUID? = this.editionsId, secondaryGuid: Guid? = this.secondaryGuid) {
        if (editionsId == this.editionsId && secondaryGuid == this.secondaryGuid) return
        this.editionsId = editionsId
        this.secondaryGuid = secondaryGuid
        delegate.onEntryChanged(this)
    }

    internal fun toLocalItem(): LocalItem = LocalItem(guid, editionsId, secondaryGuid, kind)

    override fun toString(): String = "BookLibraryEntry(guid=$guid, kind=$kind, editionsId=$editionsId, secondaryGuid=$secondaryGuid)"
}
