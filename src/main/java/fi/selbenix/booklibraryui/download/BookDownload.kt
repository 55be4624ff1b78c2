/*
 * BookDownload drives the download of one library item, which may be an ePub, an audiobook (book
 * or podcast), an edition or an epub3 title, and reports its progress through a Listener.
 * startDownload sends each item that is present down its own path. Most paths first fetch
 * DownloadInfo with BookDownloadInfoDownload and then hand the keys, URLs, token or audio items to
 * the item's own download. Asynchronous callbacks check the shared isCancelled flag, so after
 * cancel they report nothing more. dispose only releases the audiobook event subscription, so
 * callers need both cancel and dispose to stop all reporting.
 */
package fi.selbenix.booklibraryui.download

import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.BooksEdition
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.ItemMetadata
import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.epub3.Epub3DownloadSession
import fi.selbenix.booklibraryui.epub3.Epub3Library
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Editions
import fi.selbenix.rxjava.disposables.Disposable
import java.net.URL

/**
 * Holds one download attempt; the optional item fields are checked together in init, and epub and
 * audiobook may be replaced when the server reports a newer version.
 */
public class BookDownload(
    private val guid: Guid,
    private val kind: MediaKind,
    private val downloadRequirements: DownloadRequirements,
    private val metadata: Metadata,
    private var epub: Book? = null,
    private var audiobook: Audiobook? = null,
    private var downloadFullAudiobook: Boolean = true,
    private var edition: BooksEdition? = null,
    private var editions: Editions? = null,
    private var epub3Library: Epub3Library? = null,
    private val listener: Listener
) {
    /**
     * Services shared by every BookDownloadInfoDownload this class creates; coverInfoProvider is
     * only read for playlist track covers.
     */
    public data class DownloadRequirements(
        public val urlProvider: BookLibraryUrlProvider,
        public val downloadFactory: UrlDownloadFactory,
        public val downloadQueue: IUrlDownloadQueue,
        public val tokenProvider: TokenProvider,
        public val coverInfoProvider: CoverInfoProvider,
    )

    /**
     * Receives every state change of the download; onVersionUpdated must return a replacement of
     * the same type it is given, because the callers cast its result to Book or Audiobook.
     */
    public interface Listener {
        public fun onDownloadWillStart()
        public fun onDownloadDidStart(item: Any)
        public fun onDownloadProgress()
        public fun onDownloadCompleted()
        public fun onDownloadStopped()
        public fun onDownloadFailed(failureReason: FailureReason)
        public fun onChangedPresentationState()
        public fun onVersionUpdated(item: Any): Any?
    }

    /**
     * Written elsewhere in the module; cancel resets it to null.
     */
    public var editionLoadingState: fi.selbenix.booklibraryui.Edition.LoadingState? = null
        internal set

    public var epub3LoadingState: Epub3LoadingState? = null
        internal set

    /**
     * Subscription to the audiobook's event stream, set when the audiobook download starts and
     * released only by dispose.
     */
    private var audiobookDisposable: Disposable? = null

    /**
     * Once set it is never cleared, so any callback arriving after cancel returns silently instead
     * of reporting.
     */
    private var isCancelled = false

    /**
     * Kept so that cancel can abort an edition download the presenter has already started.
     */
    private var downloadingEdition: Cancelable? = null

    internal var downloadingEpub3: Epub3DownloadSession? = null

    init {
        // The three-way inner xor is true when an odd number of epub, audiobook and
        // edition-with-editions are set. For example, only epub set gives false xor true, which
        // passes; epub plus audiobook gives false xor false, so check throws
        // IllegalStateException. An edition without editions counts as unset.
        check((epub3Library != null) xor ((epub != null) xor (audiobook != null) xor
            (edition != null && editions != null)))
    }

    /**
     * Sets the flag first so that pending callbacks see it, then stops whatever is running and
     * clears the edition and epub3 state, so a later startDownload will not restart epub3.
     */
    public fun cancel() {
        isCancelled = true

        epub?.let {
            // stopLoading is only called on an ePub that has a loading state, so an idle book is
            // left alone.
            if (it.loadingState != null) {
                it.stopLoading()
            }
        }

        audiobook?.let {
            if (it.loadingState != null) {
                it.stopLoading(false)
            }
        }

        downloadingEdition?.cancel()
        downloadingEdition = null

        editionLoadingState = null

        downloadingEpub3?.cancel()
        downloadingEpub3 = null

        epub3LoadingState = null
        epub3Library = null
    }

    public fun dispose() {
        audiobookDisposable?.dispose()
    }

    /**
     * Starts a path for each non-null item; the init check decides which combinations can reach
     * this point.
     */
    public fun startDownload() {
        this.epub?.let {
            startDownloadingEpub(guid, kind, it, listener)
        }

        audiobook?.let {
            startDownloadingAudiobook(guid, kind, it, listener)
        }

        this.edition?.let {
            startDownloadingEdition(it, listener)
        }

        epub3Library?.let {
            startDownloadingEpub3(guid, kind, it, listener)
        }
    }

    /**
     * Looks the edition up by uuid and, if it is not found, refreshes the feed once and looks
     * again before giving up.
     */
    private fun startDownloadingEdition(edition: BooksEdition, listener: Listener) {
        // Fails with Other when there is no Editions to look the edition up in.
        val localEditions = editions ?: run {
            listener.onDownloadFailed(FailureReason.Other)
            return
        }

        // Shared end step for both lookups: a null edition and a null Cancelable from
        // downloadEdition both fail with the same MissingMetadata reason.
        fun download(editionToDownload: Edition?) {
            if (isCancelled) {
                return
            }
            if (editionToDownload == null) {
                listener.onDownloadFailed(FailureReason.MissingMetadata("Edition not found or already downloaded"))
                return
            }
            val cancelable = downloadEdition(localEditions, editionToDownload, listener)
            if (cancelable != null) {
                downloadingEdition = cancelable
                return
            }
            listener.onDownloadFailed(FailureReason.MissingMetadata("Edition not found or already downloaded"))
        }

        localEditions.editionProvider?.edition(edition.uuid) {
            it?.let {
                download(it)
            } ?: run {
                // The edition may be missing from a stale feed, so refresh it and look again
                localEditions.updateFeed { success ->
                    localEditions.editionProvider?.edition(edition.uuid) {
                        // A second miss passes null, so download reports the failure; the lookup
                        // is not retried again.
                        download(it)
                    }
                }
            }
        }
    }

    /**
     * Podcasts fetch their DownloadInfo and token as a pair instead of going through the
     * Listener-based info download used for books.
     */
    private fun startDownloadingPodcast(
        metadata: Metadata,
        guid: Guid,
        audiobook: Audiobook,
        listener: Listener
    ) {
        // DidStart is reported before the info request, unlike the book paths, which report it
        // after the info arrives.
        listener.onDownloadDidStart(audiobook)
        BookDownloadInfoDownload(downloadRequirements)
            .downloadInfoForPodcast(metadata)
            .subscribeBy(
                onError = {
                    Log.error(it)
                    if (!isCancelled) {
                        listener.onDownloadFailed(FailureReason.Other)
                    }
                },
                onSuccess = {
                    if (!isCancelled) {
                        // The second element of the pair is cast to String? and used as the
                        // download token.
                        startDownloadingAudiobook(audiobook, guid, it.first, it.second as String?, listener)
                    }
                }
            )
    }

    /**
     * First step of the ePub path: requests DownloadInfo and, when it arrives, swaps in a newer
     * Book if needed before downloading.
     */
    private fun startDownloadingEpub(
        guid: Guid,
        kind: MediaKind,
        epub: Book,
        listener: Listener
    ) {
        val infoListener = object : BookDownloadInfoDownload.Listener {
            override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?) {
                if (isCancelled) {
                    return
                }
                val updatedEpub = updateEpubIfNeeded(epub, downloadInfo, listener)?.also {
                    // The replacement is stored in the field so that cancel stops the book that is
                    // actually downloading.
                    this@BookDownload.epub = it
                } ?: epub

                listener.onDownloadDidStart(updatedEpub)
                startDownloadingEpub(updatedEpub, guid, downloadInfo, listener)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                if (isCancelled) {
                    return
                }
                listener.onDownloadFailed(failureReason)
            }
        }
        BookDownloadInfoDownload(downloadRequirements).downloadInfoForGuid(
            guid,
            kind,
            metadata.isFreelyAvailable,
            infoListener
        )
        listener.onDownloadWillStart()
    }

    /**
     * Second step of the ePub path: needs all three of key, iv and URL, then either starts,
     * resumes or reports the book as already complete.
     */
    private fun startDownloadingEpub(
        book: Book,
        guid: Guid,
        info: DownloadInfo,
        listener: Listener
    ) {
        val key = info.epubKey
        val iv = info.epubIv
        val url = info.epubUrl
        if (key == null || iv == null || url == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Missing key and/or iv"))
            return
        }

        // The state listener is attached before the download starts so that no early state change
        // goes unreported.
        book.listener = epubStateListener(book, listener)

        when (book.diskState) {
            // A fresh download needs the URL and version, while a resumed one only needs the key
            // and iv.
            Book.DiskState.UNDOWNLOADED -> book.startDownload(url, info.version, key, iv)
            Book.DiskState.PARTIALLY_DOWNLOADED -> book.continueDownload(key, iv)
            Book.DiskState.DOWNLOADED -> {
                Log.warn {
                    "Book ${guid} already downloaded"
                }
                listener.onDownloadCompleted()
            }
        }
    }

    /**
     * Returns null when nothing needs replacing; for example, a stored version that differs from
     * the info version gets a replacement from the listener, while a stored version of null never
     * does.
     */
    private fun updateEpubIfNeeded(book: Book, info: DownloadInfo, listener: Listener): Book? {
        val version = book.version
        if (version != null && version != info.version) {
            Log.debug { "Epub '${book.guid}' updated, replacing" }
            return listener.onVersionUpdated(book) as Book
        }
        return null
    }

    /**
     * epub3 follows the same info-first pattern, but the actual download is handed to a coroutine
     * job.
     */
    private fun startDownloadingEpub3(
        guid: Guid,
        kind: MediaKind,
        library: Epub3Library,
        listener: Listener
    ) {
        val infoListener = object : BookDownloadInfoDownload.Listener {
            override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?) {
                if (isCancelled) {
                    return
                }
                downloadEpub3(guid, downloadInfo, library, listener)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                if (isCancelled) {
                    return
                }
                listener.onDownloadFailed(failureReason)
            }
        }
        BookDownloadInfoDownload(downloadRequirements).downloadInfoForGuid(
            guid,
            kind,
            isFreelyAvailable = metadata.isFreelyAvailable,
            infoListener
        )
        listener.onDownloadWillStart()
    }

    /**
     * Used for BookMetadata audiobooks; the token from the info download goes on to authorize the
     * audio download.
     */
    private fun startDownloadingAudiobookWithInfoDownload(
        guid: Guid,
        kind: MediaKind,
        audiobook: Audiobook,
        listener: Listener
    ) {
        val infoListener = object : BookDownloadInfoDownload.Listener {
            override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?) {
                if (isCancelled) {
                    return
                }
                val updatedAudiobook =
                    updateAudiobookIfNeeded(audiobook, downloadInfo, listener)?.also {
                        this@BookDownload.audiobook = it
                    } ?: audiobook

                listener.onDownloadDidStart(updatedAudiobook)
                startDownloadingAudiobook(
                    updatedAudiobook,
                    guid,
                    downloadInfo,
                    token,
                    listener
                )
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                if (isCancelled) {
                    return
                }
                listener.onDownloadFailed(failureReason)
            }
        }
        BookDownloadInfoDownload(downloadRequirements).downloadInfoForGuid(
            guid,
             kind,
             metadata.isFreelyAvailable,
             infoListener
        )
    }

    /**
     * Chooses the info source by metadata type: BookMetadata uses the generic info download,
     * podcast episodes and series use the podcast one, and anything else fails with Other.
     */
    private fun startDownloadingAudiobook(
        guid: Guid,
        kind: MediaKind,
        audiobook: Audiobook,
        listener: Listener
    ) {
        listener.onDownloadWillStart()

        // A local copy lets the is-checks smart-cast the property.
        val metadata = metadata

        when {
            (metadata is BookMetadata) -> {
                startDownloadingAudiobookWithInfoDownload(guid, kind, audiobook, listener)
            }
            (metadata is PodcastEpisode) or (metadata is PodcastSeriesMetadata) -> {
                startDownloadingPodcast(metadata, guid, audiobook, listener)
            }
            else -> {
                Log.error { "Unknown metadata type" }
                listener.onDownloadFailed(FailureReason.Other)
            }
        }
    }

    /**
     * Turns the received audio items into ItemMetadata, subscribes to audiobook events, creates
     * the metadata if the audiobook is still empty, and then starts or resumes the download when
     * the full audiobook is wanted.
     */
    private fun startDownloadingAudiobook(
        audiobook: Audiobook,
        guid: Guid,
        info: DownloadInfo,
        token: String?,
        listener: Listener
    ) {
        val items = info.audioItems

        // Both a null and an empty item list fail here, before any subscription or metadata is
        // created.
        if (items.isNullOrEmpty()) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("No audio items received"))
            return
        }

        // Books have no per-item cover, albums and podcasts share one cover, and playlist items
        // each get the cover of their own track guid.
        fun coverImageUrl(
            info: DownloadInfo,
            download: BookDownload,
            guid: Guid
        ): URL? {
            return when (info.kind) {
                MediaKind.BOOK -> null
                MediaKind.ALBUM,
                MediaKind.PODCAST -> info.audioCoverUrl
                MediaKind.PLAYLIST -> download.downloadRequirements.coverInfoProvider.coverInfoForTrack(guid).url
            }
        }

        // Items without a guid or an audio asset are dropped here; the size check below turns any
        // dropped item into a failure.
        val itemMetadataList = items.mapNotNull { item ->
            val itemGuid = item.guid
            val audioAsset = item.audioAsset

            if (itemGuid != null && audioAsset != null) {
                ItemMetadata(
                    item.title,
                    item.artist,
                    itemGuid,
                    coverImageUrl(info, this, itemGuid),
                    audioAsset
                )
            } else {
                null
            }
        }

        // For example, 5 received items with one lacking an asset give 4 valid items, and the
        // download fails instead of continuing with a partial list; hard assertions throw first.
        if (itemMetadataList.size != items.size) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Item metadata size mismatch" }
            DebugUtils.printStackTrace(2)
            listener.onDownloadFailed(FailureReason.MissingMetadata("Item metadata size mismatch: ${itemMetadataList.size} valid items vs ${items.size} received"))
            return
        }

        // Books and podcasts credit the author, albums and playlists the artist; null becomes an
        // empty string when the metadata is created.
        val authorName = when (info.kind) {
            MediaKind.BOOK,
            MediaKind.PODCAST -> info.author
            MediaKind.ALBUM,
            MediaKind.PLAYLIST -> info.artist
        }

        audiobookDisposable = audiobook.events.subscribe {
            when (it) {
                is Audiobook.Event.DiskStateChanged -> {
                    Log.verbose {
                        "Disk state changed: ${audiobook.diskState}"
                    }
                }
                is Audiobook.Event.PresentationStateChanged -> {
                    Log.verbose {
                        "Presentation state changed: ${audiobook.presentationState}"
                    }
                    listener.onChangedPresentationState()
                    // When only a presentable audiobook is wanted, reaching PRESENTABLE counts as
                    // completion, because no full download is started below.
                    if (!this.downloadFullAudiobook) {
                        if (audiobook.presentationState == Audiobook.PresentationState.PRESENTABLE) {
                            listener.onDownloadCompleted()
                        }
                    }
                }
                is Audiobook.Event.LoadingStateChanged -> {
                    Log.verbose {
                        "Loading state changed: ${audiobook.loadingState}"
                    }
                    listener.onDownloadProgress()
                }
                is Audiobook.Event.LoadingSucceeded -> {
                    Log.verbose {
                        "Loading succeeded"
                    }
                    listener.onDownloadCompleted()
                }
                is Audiobook.Event.LoadingStopped -> {
                    Log.verbose {
                        "Loading stopped"
                    }
                    listener.onDownloadStopped()
                }
                is Audiobook.Event.LoadingFailed -> {
                    Log.error(it.error)
                    listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                }
            }
        }

        // Metadata is only created for an audiobook still in CREATED; in any other state its
        // existing metadata is reused and counts as success.
        val success = if (audiobook.diskState == Audiobook.DiskState.CREATED) {
            audiobook.createMetadata(
                itemMetadataList,
                info.version,
                info.title,
                authorName.orEmpty(),
                info.audioCoverUrl,
                info.trackStoreKind
            )
        } else {
            true
        }
        if (!success) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Failed to create audiobook metadata" }
            DebugUtils.printStackTrace(2)
            listener.onDownloadFailed(FailureReason.BookDownloadFailed)
        } else {
            // Creating the metadata is expected to move the audiobook out of the CREATED state
            if (audiobook.diskState == Audiobook.DiskState.CREATED) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Unexpected audiobook disk state" }
                DebugUtils.printStackTrace(2)
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            } else {
                // With downloadFullAudiobook false nothing is started here; completion then comes
                // from the PRESENTABLE check in the event handler.
                if (this.downloadFullAudiobook) {
                    when (audiobook.diskState) {
                        // A null token becomes an empty string for both starting and resuming.
                        Audiobook.DiskState.UNDOWNLOADED -> audiobook.startDownload(token.orEmpty())
                        Audiobook.DiskState.PARTIALLY_DOWNLOADED -> audiobook.continueDownload(token.orEmpty())
                        Audiobook.DiskState.DOWNLOADED -> {
                            Log.warn {
                                "Book ${guid} already downloaded"
                            }
                            listener.onDownloadCompleted()
                        }
                        Audiobook.DiskState.CREATED -> {
                            Log.warn {
                                "Expected `UNDOWNLOADED`!"
                            }
                            listener.onDownloadFailed(FailureReason.BookDownloadFailed)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same version rule as updateEpubIfNeeded: it returns null unless a known stored version
     * differs from the server's, and the listener must return an Audiobook.
     */
    private fun updateAudiobookIfNeeded(
        audiobook: Audiobook,
        info: DownloadInfo,
        listener: Listener
    ): Audiobook? {
        val version = audiobook.version
        if (version != null && version != info.version) {
            Log.debug { "Audiobook '${audiobook.guid}' updated, replacing" }
            return listener.onVersionUpdated(audiobook) as Audiobook
        }
        return null
    }

    /**
     * Fails with BookDownloadFailed when the info has no epub3 URL; otherwise hands the library,
     * guid, URL, info, this download and the listener to epub3DownloadJob and launches it on
     * Scopes.main.
     */
    private fun downloadEpub3(
        guid: Guid,
        info: DownloadInfo,
        library: Epub3Library,
        listener: Listener
    ) {
        val epub3Url = info.epub3Url
        if (epub3Url == null) {
            listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            return
        }
        launchWithOuterScope(Scopes.main, epub3DownloadJob(
            library,
            guid,
            epub3Url,
            info,
            this,
            listener
        ))
    }

    /**
     * Returns the presenter's Cancelable for the running download; the caller stores it for cancel
     * and treats null as a failure.
     */
    private fun downloadEdition(
        editions: Editions,
        edition: Edition,
        listener: Listener
    ): Cancelable? {
        return editions.editionPresenter.downloadEdition(edition, downloadEditionListener(listener, this))
    }
}
