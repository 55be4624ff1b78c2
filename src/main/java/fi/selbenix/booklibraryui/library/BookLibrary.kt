package fi.selbenix.booklibraryui.library

import android.app.Activity
import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.FileProvider
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlaybackMetadata
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.books.Library
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.books.ReaderUiEventListener
import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.download.BookDownload
import fi.selbenix.booklibraryui.epub3.Epub3DownloadSession
import fi.selbenix.booklibraryui.epub3.Epub3EventListener
import fi.selbenix.booklibraryui.epub3.Epub3Library
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.booklibraryui.epub3.Epub3LocatorStore
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Orientation
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * The user's book library: one [BookLibraryEntry] per book, album or podcast the user has opened or
 * downloaded, kept on disk by [localItemStore]. Library listeners hear of every change, and the
 * audiobook player's events reach every listener added with [addAudiobookPlayerEventListener]
 * through [audiobookPlayerEventListener]; likewise the readers' events reach the listeners added with
 * [addBooksAnalyticsListener] (page-based EPUB reader, through [readerUiEventListener]) and
 * [addEpub3AnalyticsListener] (EPUB3 reader, through [epub3EventListener]). The library keeps the
 * last reading and listening position of each item ([positions]). Used on the main thread.
 *
 * The downloaded content of the entries lives in the format libraries: the EPUB books (and their
 * ads, loaded with the ad manager) in [epubLibrary], the EPUB3 titles in [epub3Library], the
 * audiobooks in the [audiobookLibrary] and the Editions issues in the host's Editions. Their
 * downloads ([BookDownload]) use the URL, token, networking and cover parameters
 * ([downloadRequirements]).
 */
class BookLibrary internal constructor(
    context: Context,
    adManager: AdManager,
    val editionsBooksContext: EditionsBooksContext?,
    urlProvider: BookLibraryUrlProvider,
    tokenProvider: TokenProvider,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    coverInfoProvider: CoverInfoProvider,
    private val localItemStore: LocalItemStore,
    json: Json,
) : BookLibraryEntry.Delegate {
    /** The EPUB books on the device. */
    val epubLibrary = Library(
        FileProvider.epubDirectory(context, context.filesDir),
        downloadFactory,
        downloadQueue,
        adManager,
        context.packageName,
        context.getString(R.string.booklibraryui_ad_placements_url),
        context.getString(R.string.booklibraryui_ad_info_url),
    )

    /** The EPUB3 titles on the device. */
    val epub3Library = Epub3Library(FileProvider.epub3Directory(context, context.filesDir), downloadFactory, downloadQueue)

    /** What the downloads of the entries' content use. */
    val downloadRequirements = BookDownload.DownloadRequirements(urlProvider, downloadFactory, downloadQueue, tokenProvider, coverInfoProvider)

    interface LibraryListener {
        fun onLibraryUpdated(bookLibrary: BookLibrary)
    }

    private val entries = LinkedHashMap<Guid, BookLibraryEntry>()
    private val libraryListeners = mutableSetOf<LibraryListener>()
    private val audiobookPlayerEventListeners = mutableSetOf<PlayerEventListener>()
    private val booksAnalyticsListeners = mutableSetOf<ReaderUiEventListener>()
    private val epub3AnalyticsListeners = mutableSetOf<Epub3EventListener>()
    private val positionStore = ItemPositionStore(
        context.getSharedPreferences("richie_books_positions", Context.MODE_PRIVATE),
        json
    )

    /** The saved EPUB3 reading positions, which the EPUB3 reader writes. */
    internal val epub3LocatorStore = Epub3LocatorStore(File(context.filesDir, "epub3-positions"))
    private val libraryLoadedSubject = SingleSubject.create<Unit>()
    private var loadStarted = false

    /** Succeeds once [load] has finished; later subscribers get the result at once. */
    val libraryLoaded: Single<Unit> = libraryLoadedSubject

    /** Extra attributes the host adds to every analytics event of the books. */
    var analyticsExtraAttributes: Map<String, Any>? = null

    /** Reading positions synced from the user's devices, set once position sync is configured. */
    var syncedReadingPositionProvider: SyncedReadingPositionProvider? = null

    /** Decides where audio playback starts given synced positions, set once position sync is configured. */
    var syncedAudioPositionController: SyncedAudioPositionController? = null

    /** The audiobook library, which its setup publishes in [Provider.audiobookLibrary]. */
    val audiobookLibrary: AudiobookLibrary
        get() = Provider.audiobookLibrary.get()
            ?: throw IllegalStateException("The audiobook library has not been set up")

    /** Hands the audiobook player's state changes on to every listener added to the library. */
    val audiobookPlayerEventListener: PlayerEventListener = object : PlayerEventListener {
        override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
            if (state != PlayerEventListener.State.PLAYING) {
                saveAudioPosition(audiobookPlayer)
            }
            // A copy, so a listener may remove itself while it is called.
            audiobookPlayerEventListeners.toList().forEach { it.onPlaybackStateChanged(audiobookPlayer, state) }
        }
    }

    /**
     * Hands the page-based EPUB reader's events on to every listener added with
     * [addBooksAnalyticsListener], after storing the position each page turn reached.
     */
    val readerUiEventListener: ReaderUiEventListener = object : ReaderUiEventListener {
        override fun onTocOpened(activity: Activity, book: Book) =
            booksAnalyticsListeners.toList().forEach { it.onTocOpened(activity, book) }

        override fun onTocClosed(activity: Activity, book: Book) =
            booksAnalyticsListeners.toList().forEach { it.onTocClosed(activity, book) }

        override fun onNavigatedToPage(activity: Activity, book: Book, fromPageIndex: Int, toPageIndex: Int) {
            book.positionMarker?.let { positionStore.saveMarker(book.guid, it) }
            booksAnalyticsListeners.toList().forEach { it.onNavigatedToPage(activity, book, fromPageIndex, toPageIndex) }
        }

        override fun onLayoutChanged(activity: Activity, book: Book, orientation: Orientation, displayOptions: Int, numberOfColumns: Int) =
            booksAnalyticsListeners.toList().forEach { it.onLayoutChanged(activity, book, orientation, displayOptions, numberOfColumns) }

        override fun onFontSizeChanged(activity: Activity, book: Book, fontSize: Int) =
            booksAnalyticsListeners.toList().forEach { it.onFontSizeChanged(activity, book, fontSize) }

        override fun onThemeChanged(activity: Activity, book: Book, theme: String) =
            booksAnalyticsListeners.toList().forEach { it.onThemeChanged(activity, book, theme) }

        override fun onDismissed(activity: Activity, book: Book) =
            booksAnalyticsListeners.toList().forEach { it.onDismissed(activity, book) }

        override fun onPresented(activity: Activity, book: Book, theme: String, orientation: Orientation) =
            booksAnalyticsListeners.toList().forEach { it.onPresented(activity, book, theme, orientation) }
    }

    /** Hands the EPUB3 reader's events on to every listener added with [addEpub3AnalyticsListener]. */
    val epub3EventListener: Epub3EventListener = object : Epub3EventListener {
        override fun onDidProgress(bookGuid: Guid, progress: Double, canSkipWrite: Boolean) =
            epub3AnalyticsListeners.toList().forEach { it.onDidProgress(bookGuid, progress, canSkipWrite) }

        override fun onPresented(bookGuid: Guid) =
            epub3AnalyticsListeners.toList().forEach { it.onPresented(bookGuid) }

        override fun onDismissed(bookGuid: Guid) =
            epub3AnalyticsListeners.toList().forEach { it.onDismissed(bookGuid) }
    }

    val books: List<BookLibraryEntry>
        get() = entries.values.toList()

    /** The audiobook player that is live now (whatever it plays), null when there is none. */
    val audiobookPlayer: AudiobookPlayer?
        get() = Provider.audiobookLibrary.get()?.livePlayer

    /** The guids of the library's audiobooks whose every track is on the device. */
    val downloadedAudiobooks: List<Guid>
        get() = entries.values.mapNotNull { entry ->
            entry.audiobook?.takeIf { it.diskState == Audiobook.DiskState.DOWNLOADED }?.guid
        }

    /** The guids of the EPUB books and EPUB3 titles that are wholly on the device. */
    val downloadedEpubs: List<Guid>
        get() = epubLibrary.books.filter { it.diskState == Book.DiskState.DOWNLOADED }.map { it.guid } +
            epub3Library.books.keys

    fun book(guid: Guid): BookLibraryEntry? = entries[guid]

    /**
     * Loads the library once: after the host's Editions initialisation has ended (when the app has
     * Editions), the entries stored with [localItemStore] in earlier runs whose content is still in
     * a format library come back ([BookLibraryLoader]; the others are forgotten), then
     * [libraryLoaded] succeeds.
     */
    fun load() {
        Assertions.assertMainThread()
        if (loadStarted) return
        loadStarted = true
        Provider.audiobookLibrary.get { it.addPlayerEventListener(audiobookPlayerEventListener) }
        val initCompleted = editionsBooksContext?.initToken?.initCompleted
        if (initCompleted == null) {
            restoreEntries()
            return
        }
        initCompleted
            .filter { it != EditionsInitToken.InitCompletion.WAITING }
            .firstOrError()
            .subscribeBy { completion ->
                Log.debug { "Editions init ended: $completion" }
                restoreEntries()
            }
    }

    private fun restoreEntries() {
        BookLibraryLoader(epubLibrary, Provider.audiobookLibrary.get(), editionsBooksContext, epub3Library, localItemStore, this)
            .load()
            .subscribeBy(
                onSuccess = { restored ->
                    restored.forEach { entries.putIfAbsent(it.guid, it) }
                    onLoaded()
                },
                onError = {
                    Log.warn(it)
                    onLoaded()
                },
            )
    }

    private fun onLoaded() {
        Log.debug { "Book library loaded with ${entries.size} entries" }
        libraryLoadedSubject.onSuccess(Unit)
        notifyListenersOnLibraryUpdated()
    }

    /**
     * The entry of [metadata]'s guid, made (and stored) when the library has none yet. A book's
     * entry is linked to its first other format; an e-paper book's (an Editions issue) to the
     * issue its guid names.
     */
    fun getOrCreateLibraryEntry(metadata: Metadata): BookLibraryEntry {
        entries[metadata.guid]?.let { return it }
        val secondaryGuid = (metadata as? BookMetadata)?.otherFormatGuids?.firstOrNull()
        val editionsId = metadata.guid.uuid.takeIf { metadata.hasEdition }
        val entry = BookLibraryEntry(this, metadata.guid, editionsId, secondaryGuid, metadata.kind)
        entries[entry.guid] = entry
        localItemStore.save(entry.toLocalItem())
        return entry
    }

    /** Removes the entries of [guids] with their stored items, EPUB files and audiobook tracks, then tells the listeners. */
    fun delete(guids: Collection<Guid>) {
        removeEntries(guids)
        notifyListenersOnLibraryUpdated()
    }

    /** Removes every entry (sign-out). The caller tells the listeners once everything is cleared. */
    fun deleteAllBooks() {
        removeEntries(entries.keys.toList())
    }

    private fun removeEntries(guids: Collection<Guid>) {
        Assertions.assertMainThread()
        for (guid in guids) {
            val entry = entries.remove(guid) ?: continue
            audiobook(guid)?.let { audiobook ->
                if (audiobook.loadingState != null) {
                    audiobook.stopLoading(true)
                }
                audiobookLibrary.trackStore.delete(guid, audiobook.tracks.map { it.guid })
            }
            epubLibrary.deleteBook(guid)
            epub3Library.deleteBook(guid)
            localItemStore.delete(entry.guid)
            positionStore.delete(entry.guid)
        }
    }

    /** Closes the readers the library opened (the Editions reader). */
    fun closeBooks() {
        editionsBooksContext?.editions?.closeEditionReader()
    }

    /** Syncs the Editions issue list again. */
    fun refreshEditionsFeed() {
        editionsBooksContext?.editions?.librarySync?.syncIssues()
    }

    fun addLibraryListener(listener: LibraryListener) {
        libraryListeners.add(listener)
    }

    fun removeLibraryListener(listener: LibraryListener) {
        libraryListeners.remove(listener)
    }

    fun notifyListenersOnLibraryUpdated() {
        libraryListeners.toList().forEach { it.onLibraryUpdated(this) }
    }

    fun addAudiobookPlayerEventListener(listener: PlayerEventListener) {
        audiobookPlayerEventListeners.add(listener)
    }

    fun removeAudiobookPlayerEventListener(listener: PlayerEventListener) {
        audiobookPlayerEventListeners.remove(listener)
    }

    fun addBooksAnalyticsListener(listener: ReaderUiEventListener) {
        booksAnalyticsListeners.add(listener)
    }

    fun removeBooksAnalyticsListener(listener: ReaderUiEventListener) {
        booksAnalyticsListeners.remove(listener)
    }

    fun addEpub3AnalyticsListener(listener: Epub3EventListener) {
        epub3AnalyticsListeners.add(listener)
    }

    fun removeEpub3AnalyticsListener(listener: Epub3EventListener) {
        epub3AnalyticsListeners.remove(listener)
    }

    /**
     * Calls [callback] on the main thread with the last positions of [guid]: in the page-based
     * EPUB reader, in the audio player (the live one while [guid] is playing) and in the EPUB3
     * reader. A kind of position the item has none of is null.
     */
    fun positions(guid: Guid, callback: (marker: PositionMarker?, position: Position?, locator: Epub3Locator?) -> Unit) {
        val marker = positionStore.marker(guid)
        val position = livePosition(guid) ?: positionStore.audioPosition(guid)
        launchWithOuterScope(Scopes.main) {
            val locator = epub3LocatorStore.position(guid)
            callback(marker, position, locator)
        }
    }

    /** The last listening position of [guid]: the live player's while it plays [guid], else the saved one. */
    fun audioPosition(guid: Guid): Position? = livePosition(guid) ?: positionStore.audioPosition(guid)

    /** The guid a player's position is kept under: the track's for per-track playback, else the item's. */
    private fun positionGuid(audiobookPlayer: AudiobookPlayer): Guid? =
        when (audiobookPlayer.metadata) {
            is PlaybackMetadata.PerTrack -> audiobookPlayer.currentTocEntry?.guid
            is PlaybackMetadata.Full -> audiobookPlayer.guid
        }

    private fun livePosition(guid: Guid): Position? {
        val audiobookLibrary = Provider.audiobookLibrary.get() ?: return null
        val audiobook = audiobookLibrary.audiobook(guid) ?: return null
        if (!audiobookLibrary.hasAudiobookPlayer(audiobook)) return null
        val player = audiobookLibrary.audiobookPlayer(audiobook)
        return player.takeIf { positionGuid(it) == guid }?.position
    }

    private fun saveAudioPosition(audiobookPlayer: AudiobookPlayer) {
        val guid = positionGuid(audiobookPlayer) ?: return
        val position = audiobookPlayer.position ?: return
        positionStore.saveAudioPosition(guid, position)
    }

    override fun audiobook(guid: Guid): Audiobook? =
        Provider.audiobookLibrary.get()?.audiobook(guid)

    override fun epub(guid: Guid): Book? = epubLibrary.book(guid)

    override fun epub3File(guid: Guid): File? = epub3Library.books[guid]

    override fun epub3Session(guid: Guid): Epub3DownloadSession? = epub3Library.session(guid)

    override fun editionIssue(editionsId: UUID): CatalogEntry? =
        editionsBooksContext?.editions?.issueCatalog?.allIssues()?.firstOrNull { it.uuid == editionsId }

    override fun downloadedEdition(editionsId: UUID): DownloadedEdition? =
        editionsBooksContext?.editions?.downloadedEditionsProvider?.downloadedEditions()?.firstOrNull { it.edition.id == editionsId }

    override fun onEntryChanged(entry: BookLibraryEntry) {
        if (entries[entry.guid] === entry) {
            localItemStore.save(entry.toLocalItem())
            notifyListenersOnLibraryUpdated()
        }
    }
}
