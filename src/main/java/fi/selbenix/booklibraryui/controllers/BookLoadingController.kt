package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import android.content.Context
import android.content.Intent
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobooksError
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.stubs.reader.StandInReaderActivity
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Opens the library's items for the user. Before anything opens, the access check decides
 * ([BookOpeningAccessCheck]: free items, the user's token, the access server), then the host's
 * [bookOpening], if any, has the last word (e.g. showing its paywall for a denied item). An opened
 * item gets a library entry, is marked accessed now and is put on the reading list.
 * [editionsEventLogger] is the Editions analytics of the app, when it has Editions.
 *
 * EPUB books and EPUB3 titles are downloaded through [BookDownload] into the library's format
 * libraries, e-paper books' Editions issues through the host's Editions, and all are read in the
 * reader screen ([StandInReaderActivity]) from their files.
 *
 * An item that cannot be opened yet (an audiobook whose tracks are still loading, a text that is
 * not on the device yet) is opened once it can: the open stays pending, the loading is reported in
 * [loadingEvents], and the screen that asked hands the events back through
 * [startOpeningBookIfPending]. Used on the main thread.
 */
class BookLoadingController(
    private val bookLibrary: BookLibrary,
    private val tokenProvider: TokenProvider,
    private val bookOpening: BookOpening?,
    private val readingListController: ReadingListController,
    private val lastAccessedStore: LastAccessedStore,
    private val bookOpeningAccessCheck: BookOpeningAccessCheck,
    private val editionsEventLogger: EditionsEventLogger?,
) {
    private val loadingEventFlow = MutableSharedFlow<BookLibraryEntry.LoadingEvent>(extraBufferCapacity = 64)

    /** The loading events of the entries whose audiobook was asked to open while it could not play yet. */
    val loadingEvents: Flow<BookLibraryEntry.LoadingEvent> = loadingEventFlow.asSharedFlow()

    /** The positions (null: where the player left it) of the audiobooks that open once they can play, by entry guid. */
    private val pendingAudiobookOpenings = mutableMapOf<Guid, Position?>()

    /** The audiobooks whose events are passed on to [loadingEvents], by entry guid. */
    private val watchedAudiobooks = mutableMapOf<Guid, Pair<Audiobook, Disposable>>()

    /** The formats of the texts that open once they are on the device, by entry guid. */
    private val pendingTextOpenings = mutableMapOf<Guid, BookLibraryEntry.Type>()

    /** The running downloads (texts; audio track lists and offline tracks), by entry guid. */
    private val downloads = mutableMapOf<Guid, BookDownload>()

    /**
     * Opens the audio of [metadata] in the player, at [position] or where the player left it. The
     * audiobook must be in the audiobook library; while it cannot play yet, it opens once it can
     * (see [startOpeningBookIfPending]).
     */
    fun openAudiobook(metadata: Metadata, activity: Activity?, position: Position? = null) {
        val audio = (metadata as? CombinedBookMetadata)?.audio ?: metadata
        openingPolicy(audio, BookType.Audio).subscribeBy { policy ->
            if (policy != BookOpeningPolicy.ALLOW) {
                Log.debug { "Not opening audiobook ${audio.guid}: $policy" }
                return@subscribeBy
            }
            val entry = bookLibrary.getOrCreateLibraryEntry(audio)
            didOpen(metadata)
            val context = activity ?: return@subscribeBy
            val intent = entry.audiobookIntent(context, position, audio)
            if (intent != null) {
                pendingAudiobookOpenings.remove(entry.guid)
                context.startActivity(intent)
                return@subscribeBy
            }
            val audiobook = entry.audiobook ?: bookLibrary.audiobookLibrary.createAudiobook(entry.guid)
            if (audiobook == null) {
                Log.warn { "Audiobook ${audio.guid} is not in the audiobook library, cannot open it" }
                return@subscribeBy
            }
            Log.debug { "Audiobook ${audio.guid} cannot play yet, opening it once it can" }
            pendingAudiobookOpenings[entry.guid] = position
            watchLoading(entry, audiobook)
            if (!downloads.containsKey(entry.guid) && audiobook.loadingState == null) {
                startAudioDownload(audio, entry, audiobook, downloadFullAudiobook = false)
            }
        }
    }

    /**
     * Opens [bookLibraryEntry] in the [type] format if an open of it is pending and it can be
     * opened now; called with the entry's loading events. [metadata] is the item the open was
     * asked for.
     */
    fun startOpeningBookIfPending(
        bookLibraryEntry: BookLibraryEntry,
        metadata: Metadata,
        type: BookLibraryEntry.Type,
        activity: Activity?,
    ) {
        val guid = bookLibraryEntry.guid
        if (type != BookLibraryEntry.Type.AUDIOBOOK) {
            if (pendingTextOpenings[guid] != type) return
            val context = activity ?: return
            val intent = textIntent(context, bookLibraryEntry, type) ?: return
            pendingTextOpenings.remove(guid)
            context.startActivity(intent)
            return
        }
        if (!pendingAudiobookOpenings.containsKey(guid)) return
        val context = activity ?: return
        val audio = (metadata as? CombinedBookMetadata)?.audio ?: metadata
        val intent = bookLibraryEntry.audiobookIntent(context, pendingAudiobookOpenings[guid], audio) ?: return
        pendingAudiobookOpenings.remove(guid)
        context.startActivity(intent)
    }

    /** Whether an open of the entry [guid] waits for it to load (see [startOpeningBookIfPending]). */
    fun isOpeningPending(guid: Guid): Boolean = guid in pendingAudiobookOpenings || guid in pendingTextOpenings

    /**
     * Forgets the opens that wait for their audiobooks to load (see [startOpeningBookIfPending]),
     * so the player does not come up later for an item the user has left. Their loading goes on.
     */
    fun clearPromptState() {
        pendingAudiobookOpenings.clear()
        pendingTextOpenings.clear()
    }

    /**
     * Starts downloading every track of the audio of [metadata] for offline listening, reported in
     * [loadingEvents]. The item's download info (its track list; for podcasts made from the
     * episodes) is fetched through [BookDownload], with the user's token unless the item is free,
     * so an audiobook with no tracks yet gets them; the server refuses a paid item's info without
     * an entitled token, and the load fails.
     */
    fun loadAudiobook(metadata: Metadata) {
        val audio = (metadata as? CombinedBookMetadata)?.audio ?: metadata
        val type = BookLibraryEntry.Type.AUDIOBOOK
        val entry = bookLibrary.getOrCreateLibraryEntry(audio)
        val audiobook = entry.audiobook ?: bookLibrary.audiobookLibrary.createAudiobook(entry.guid)
        when {
            audiobook == null -> {
                loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadWillStart(entry, type))
                loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadStartFailed(entry, type))
            }
            audiobook.loadingState != null -> {
                watchLoading(entry, audiobook)
                loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadDidStart(entry, type))
            }
            audiobook.diskState == Audiobook.DiskState.DOWNLOADED ->
                loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadCompleted(entry, type))
            else -> startAudioDownload(audio, entry, audiobook, downloadFullAudiobook = true)
        }
    }

    /**
     * Loads the track list of [audiobook] (the audio of [entry]) from its download info and, with
     * [downloadFullAudiobook], its tracks for offline listening.
     */
    private fun startAudioDownload(audio: Metadata, entry: BookLibraryEntry, audiobook: Audiobook, downloadFullAudiobook: Boolean) {
        downloads.remove(entry.guid)?.dispose()
        val download = BookDownload(
            entry.guid, audio.kind, bookLibrary.downloadRequirements, audio,
            audiobook = audiobook, downloadFullAudiobook = downloadFullAudiobook,
            listener = downloadListener(entry, BookLibraryEntry.Type.AUDIOBOOK),
        )
        downloads[entry.guid] = download
        download.startDownload()
    }

    /**
     * Downloads the EPUB of [metadata] (its download info, then the file, decrypted with the
     * info's key) into the EPUB library, reported in [loadingEvents]. A paid book's download info
     * is asked for with the user's token: with none, or one the server refuses, the load fails.
     */
    fun loadEpub(metadata: Metadata) = loadText(metadata, BookLibraryEntry.Type.EPUB)

    /** Downloads the EPUB3 title of [metadata] into the EPUB3 library, as [loadEpub] does the EPUB. */
    fun loadEpub3(metadata: Metadata) = loadText(metadata, BookLibraryEntry.Type.EPUB3)

    /**
     * Downloads the Editions issue of [metadata] through the host's Editions; the load fails to
     * start when the app has no Editions or the entry no issue.
     */
    fun loadEdition(metadata: Metadata) = loadText(metadata, BookLibraryEntry.Type.EDITION)

    /**
     * Opens the EPUB of [metadata] in the reader after the access check; one that is not on the
     * device yet is downloaded first and opens once it is (see [startOpeningBookIfPending]).
     */
    fun openEpub(metadata: Metadata, activity: Activity?) = openText(metadata, activity, BookLibraryEntry.Type.EPUB)

    /** Opens the EPUB3 title of [metadata] in the reader, as [openEpub] does the EPUB. */
    fun openEpub3(metadata: Metadata, activity: Activity?) = openText(metadata, activity, BookLibraryEntry.Type.EPUB3)

    /**
     * Opens the Editions issue of [metadata] in the reader after the access check; one that is not
     * on the device yet is downloaded first, as [loadEdition] does, and opens once it is.
     */
    fun openEdition(metadata: Metadata, activity: Activity?) = openText(metadata, activity, BookLibraryEntry.Type.EDITION)

    private fun openText(metadata: Metadata, activity: Activity?, type: BookLibraryEntry.Type) {
        val text = (metadata as? CombinedBookMetadata)?.text ?: metadata
        val bookType = when (type) {
            BookLibraryEntry.Type.EPUB3 -> BookType.Text.Epub3
            BookLibraryEntry.Type.EDITION -> BookType.Text.Edition
            else -> BookType.Text.Epub
        }
        openingPolicy(text, bookType).subscribeBy { policy ->
            if (policy != BookOpeningPolicy.ALLOW) {
                Log.debug { "Not opening ${text.guid} as $type: $policy" }
                return@subscribeBy
            }
            val entry = bookLibrary.getOrCreateLibraryEntry(text)
            didOpen(metadata)
            val context = activity ?: return@subscribeBy
            val intent = textIntent(context, entry, type)
            if (intent != null) {
                pendingTextOpenings.remove(entry.guid)
                context.startActivity(intent)
                return@subscribeBy
            }
            pendingTextOpenings[entry.guid] = type
            loadText(text, type)
        }
    }

    /**
     * The reader screen's intent for the [type] file of [entry], null while the file is not on the
     * device. An Editions issue's opening is told to the Editions analytics.
     */
    private fun textIntent(context: Context, entry: BookLibraryEntry, type: BookLibraryEntry.Type): Intent? = when (type) {
        BookLibraryEntry.Type.EPUB -> entry.epub?.takeIf { it.diskState == Book.DiskState.DOWNLOADED }?.let {
            StandInReaderActivity.intent(context, it.file, entry.guid.toString(), false)
        }
        BookLibraryEntry.Type.EPUB3 -> entry.epub3File?.let {
            StandInReaderActivity.intent(context, it, entry.guid.toString(), true)
        }
        BookLibraryEntry.Type.EDITION -> entry.downloadedEdition?.let {
            editionsEventLogger?.onDidOpenEdition(entry)
            StandInReaderActivity.editionIntent(context, it.folder, it.edition.id.toString(), it.edition.name ?: it.edition.id.toString(), 0)
        }
        else -> null
    }

    private fun loadText(metadata: Metadata, type: BookLibraryEntry.Type) {
        val text = (metadata as? CombinedBookMetadata)?.text ?: metadata
        val entry = bookLibrary.getOrCreateLibraryEntry(text)
        val state = when (type) {
            BookLibraryEntry.Type.EPUB -> entry.epubState
            BookLibraryEntry.Type.EPUB3 -> entry.epub3State
            else -> entry.editionState
        }
        when {
            state == BookLibraryEntry.State.DOWNLOADED ->
                loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadCompleted(entry, type))
            state == BookLibraryEntry.State.DOWNLOADING || downloads.containsKey(entry.guid) ->
                loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadDidStart(entry, type))
            else -> startTextDownload(text, entry, type)
        }
    }

    private fun startTextDownload(text: Metadata, entry: BookLibraryEntry, type: BookLibraryEntry.Type) {
        val listener = downloadListener(entry, type)
        val download = try {
            when (type) {
                BookLibraryEntry.Type.EPUB -> BookDownload(
                    entry.guid, text.kind, bookLibrary.downloadRequirements, text,
                    epub = bookLibrary.epubLibrary.createBook(entry.guid), listener = listener,
                )
                BookLibraryEntry.Type.EPUB3 -> BookDownload(
                    entry.guid, text.kind, bookLibrary.downloadRequirements, text,
                    epub3Library = bookLibrary.epub3Library, listener = listener,
                )
                // Both the edition and the app's Editions are needed (BookDownload checks that).
                else -> BookDownload(
                    entry.guid, text.kind, bookLibrary.downloadRequirements, text,
                    edition = entry.edition, editions = bookLibrary.editionsBooksContext?.editions, listener = listener,
                )
            }
        } catch (e: IllegalStateException) {
            Log.warn { "Cannot load ${entry.guid} as $type: ${e.message}" }
            loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadWillStart(entry, type))
            loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadStartFailed(entry, type))
            return
        }
        downloads[entry.guid] = download
        download.startDownload()
    }

    /** Reports the events of the [type] download of [entry] in [loadingEvents]. */
    private fun downloadListener(entry: BookLibraryEntry, type: BookLibraryEntry.Type) = object : BookDownload.Listener {
        override fun onDownloadWillStart() {
            loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadWillStart(entry, type))
        }

        override fun onDownloadDidStart(item: Any) {
            loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadDidStart(entry, type))
        }

        override fun onDownloadProgress() {
            val (downloaded, expected) = entry.loadingBytes(type) ?: return
            loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.DownloadProgress(entry, type, downloaded, expected))
        }

        override fun onDownloadCompleted() {
            downloads.remove(entry.guid)?.dispose()
            loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadCompleted(entry, type))
            bookLibrary.notifyListenersOnLibraryUpdated()
        }

        override fun onDownloadStopped() {
            downloads.remove(entry.guid)?.dispose()
            pendingTextOpenings.remove(entry.guid)
            pendingAudiobookOpenings.remove(entry.guid)
            loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadStopped(entry, type))
        }

        override fun onDownloadFailed(failureReason: FailureReason) {
            downloads.remove(entry.guid)?.dispose()
            pendingTextOpenings.remove(entry.guid)
            pendingAudiobookOpenings.remove(entry.guid)
            loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.LoadFailed(entry, type, failureReason))
        }

        override fun onChangedPresentationState() {
            loadingEventFlow.tryEmit(BookLibraryEntry.LoadingEvent.ChangedPresentationState(entry, type))
        }

        /** A stored EPUB or audiobook of another version than the server's is removed and downloaded again. */
        override fun onVersionUpdated(item: Any): Any? {
            if (item is Audiobook) {
                bookLibrary.audiobookLibrary.deleteAudiobook(item.guid)
                return bookLibrary.audiobookLibrary.createAudiobook(item.guid)
            }
            if (item !is Book) return null
            bookLibrary.epubLibrary.deleteBook(item.guid)
            return bookLibrary.epubLibrary.createBook(item.guid)
        }
    }

    /** Passes the loading events of [audiobook] (the audio of [entry]) on to [loadingEvents]. */
    private fun watchLoading(entry: BookLibraryEntry, audiobook: Audiobook) {
        val watched = watchedAudiobooks[entry.guid]
        if (watched?.first === audiobook) return
        watched?.second?.dispose()
        val type = BookLibraryEntry.Type.AUDIOBOOK
        val disposable = audiobook.events.subscribeBy { event ->
            val loadingEvent = when (event) {
                Audiobook.Event.LoadingStateChanged -> audiobook.loadingState?.let {
                    BookLibraryEntry.LoadingEvent.DownloadProgress(entry, type, it.totalBytesDownloaded, it.totalExpectedByteLength)
                }
                Audiobook.Event.PresentationStateChanged -> BookLibraryEntry.LoadingEvent.ChangedPresentationState(entry, type)
                Audiobook.Event.LoadingSucceeded -> BookLibraryEntry.LoadingEvent.LoadCompleted(entry, type)
                Audiobook.Event.LoadingStopped -> {
                    pendingAudiobookOpenings.remove(entry.guid)
                    BookLibraryEntry.LoadingEvent.LoadStopped(entry, type)
                }
                is Audiobook.Event.LoadingFailed -> {
                    pendingAudiobookOpenings.remove(entry.guid)
                    BookLibraryEntry.LoadingEvent.LoadFailed(entry, type, failureReason(event.error))
                }
                Audiobook.Event.DiskStateChanged -> null
            }
            loadingEvent?.let { loadingEventFlow.tryEmit(it) }
        }
        watchedAudiobooks[entry.guid] = audiobook to disposable
    }

    private fun failureReason(error: Throwable): FailureReason = when (error) {
        is IOException -> FailureReason.Network
        is AudiobooksError.TrackNotFound -> FailureReason.NotFound
        is AudiobooksError.BadHttpStatus -> if (error.statusCode == 404) FailureReason.NotFound else FailureReason.BookDownloadFailed
        is AudiobooksError.BadResponse -> if (error.statusCode == 404) FailureReason.NotFound else FailureReason.BookDownloadFailed
        else -> FailureReason.BookDownloadFailed
    }

    /** Stops the loading of [bookLibraryEntry]'s text and audiobook tracks; an open waiting for them is dropped. */
    fun stopLoading(bookLibraryEntry: BookLibraryEntry) {
        pendingAudiobookOpenings.remove(bookLibraryEntry.guid)
        pendingTextOpenings.remove(bookLibraryEntry.guid)
        // The download reports that it stopped (once its file download has started).
        downloads.remove(bookLibraryEntry.guid)?.cancel()
        val audiobook = bookLibraryEntry.audiobook ?: return
        if (audiobook.loadingState != null) {
            audiobook.stopLoading(false)
        }
    }

    /** Removes the [bookType] format of [metadata] (its audio, or its text) from the library. */
    fun deleteLibraryEntry(metadata: Metadata, bookType: BookType) {
        val guid = when (bookType) {
            BookType.Audio -> metadata.audioGuid
            is BookType.Text -> metadata.textGuid
        } ?: return
        downloads.remove(guid)?.cancel()
        bookLibrary.delete(listOf(guid))
    }

    /** The access check's policy for [metadata], then the host's answer to it. */
    private fun openingPolicy(metadata: Metadata, bookType: BookType): Single<BookOpeningPolicy> =
        tokenProvider.token(TokenProvider.RequestReason.NoToken(metadata.guid.uuid), TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD)
            .flatMap { token -> bookOpeningAccessCheck.checkAccess(metadata, token.value) }
            .flatMap { policy -> bookOpening?.onWillOpenBook(metadata, bookType, policy) ?: Single.just(policy) }

    private fun didOpen(metadata: Metadata) {
        lastAccessedStore.setLastAccessDate(metadata.guids())
        if (!readingListController.contains(metadata.guid)) {
            readingListController.add(listOf(metadata.guid))
        }
    }
}
