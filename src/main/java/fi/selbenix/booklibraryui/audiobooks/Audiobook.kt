/*
 * Keeps one audiobook's album and tracks in a TrackStore, downloads their audio and reports
 * progress to observers. createMetadata builds an Album and Tracks from ItemMetadata and stores
 * them; startDownload or continueDownload then asks the store to download the tracks and
 * subscribes to its progress stream. That subscription updates the loading state, publishes Event
 * values on events, and regenerates the table of contents, which it pushes through tocUpdate. The
 * state that ties these together is isInvalidated, progressDisposable (non-null while a progress
 * subscription is held) and lastKnownDiskState. Metadata must exist before a download starts;
 * after invalidate the guarded methods log and return, or throw an AssertionError when hard
 * assertions are enabled.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import android.content.Intent
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Assertions
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.unsafeCast
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL

/**
 * Album and tracks can be supplied to restore an existing book; a null track list becomes empty,
 * which diskState reports as CREATED.
 */
class Audiobook internal constructor(val guid: Guid, tracks: List<Track>?, album: Album?, private val trackStore: TrackStore, private val coverImageStore: CoverImageStore) {
    /**
     * Published on eventPublisher; only LoadingFailed carries data, the throwable that ended the
     * download.
     */
    sealed class Event {
        object LoadingStateChanged : Event()
        object DiskStateChanged : Event()
        object PresentationStateChanged : Event()
        object LoadingStopped : Event()
        object LoadingSucceeded : Event()
        data class LoadingFailed(val error: Throwable) : Event()
    }

    data class TocUpdate(val toc: Toc, val metadata: PlaybackMetadata?)

    /**
     * Byte counts of a running download; a new download starts at zero of the summed byteLength of
     * all tracks.
     */
    data class LoadingState(val totalBytesDownloaded: Long, val totalExpectedByteLength: Long)

    enum class DiskState { CREATED, UNDOWNLOADED, PARTIALLY_DOWNLOADED, DOWNLOADED }
    enum class PresentationState { UNPRESENTABLE, PRESENTABLE }

    /**
     * Completed by invalidate; events goes out as the same subject, typed as a plain Observable.
     */
    private val eventPublisher = PublishSubject.create<Event>()

    val events: Observable<Event> = eventPublisher

    internal var album = album
    var tracks: List<Track> = tracks ?: listOf()
        private set
    private var isInvalidated = false
    /**
     * Non-null while a progress subscription is held: createMetadata and continueDownload refuse
     * to run while it is set, and stopLoading refuses to run while it is null.
     */
    private var progressDisposable: Disposable? = null
    val version: Int?
        get() = album?.archiveVersion

    private var _loadingState: LoadingState? = null
    /**
     * Null whenever no download is running. On an invalidated instance it logs and returns null,
     * or throws when hard assertions are enabled.
     */
    val loadingState: LoadingState?
        get() {
            if (isInvalidated) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Should not query loading state for an invalidated/disposed Audiobook instance" }
                DebugUtils.printStackTrace(2)
                return null
            }
            return _loadingState
        }

    private val tocUpdateSubject: PublishSubject<TocUpdate> = PublishSubject.create()

    /**
     * Requires album: without one this throws IllegalStateException, and a null album title or
     * artist throws on the !!. The result is also stored in latestToc, which
     * playbackInfoAtPosition reads.
     */
    internal fun generateToc(): Toc {
        val album = this.album ?: throw IllegalStateException("Check failed.")
        val tocEntries = generateTocEntries(tracks)
        val audiobookGuid = guid.toString()
        val coverImageFile = album.coverImageUrl?.let { coverImageStore.coverImageFile(it) }

        return Toc(audiobookGuid,
            coverImageFile,
            album.coverImageUrl,
            AudiobookInfo(
                title = album.title!!,
                author = album.artist!!,
                isMusic = album.kind == Kind.MUSIC
            ),
            tocEntries
        ).also {
            this.latestToc = it
        }
    }

    internal val kind: Kind?
        get() = album?.kind

    /**
     * Each entry's index is its position in the list. The downloaded flag comes from the library's
     * track store, so it is false when no library is available or the track has no Downloaded
     * state.
     */
    private fun generateTocEntries(tracks: List<Track>): List<TocEntry> {
        return tracks.mapIndexed { index, track ->
            val coverImageUrl = track.coverImageUrl
            val lastKnownTrackState = library?.trackStore?.state(track.guid)

            TocEntry(
                duration = track.duration,
                title = track.title,
                artist = track.artist,
                index = index,
                guid = track.guid,
                coverImagePath = coverImageUrl?.let { coverImageStore.coverImageFile(it) },
                coverImageUrl = track.coverImageUrl,
                trackStateIsDownloaded = lastKnownTrackState == TrackState.Downloaded
            )
        }
    }

    /**
     * Each distinct cover URL is fetched once; with no URLs it returns before building the zip.
     * Only the success count is logged.
     */
    private fun fetchTrackCoverImages(tracks: List<Track>) {
        val coverImageFetches = tracks.mapNotNull { it.coverImageUrl }.distinct()
            .takeIf(List<URL>::isNotEmpty) ?: return
        Single.zip(coverImageFetches.map(coverImageStore::fetchCoverImage)) {
            it.map { file -> file.unsafeCast<File>() }
        }.subscribeBy(onSuccess = { files -> Log.debug("Fetched ${files.size} images") })
    }

    /**
     * Builds one Track per item, in item order, plus an Album listing their GUIDs. A single item
     * without a GUID makes the whole result null.
     */
    private fun generateMetadata(
        items: List<ItemMetadata>,
        version: Int,
        title: String,
        artist: String,
        coverImageUrl: URL?,
        trackStoreKind: Kind
    ): Pair<Album, List<Track>>? {
        val tracks: MutableList<Track> = mutableListOf()

        items.forEach { item ->
            val trackGuid = item.guid ?: return generateMetadataError({ "No track GUID: $item" })

            tracks.add(Track(
                guid = trackGuid,
                title = item.title.ifNotNullOrBlank(),
                artist = item.artist.ifNotNullOrBlank() ?: artist,
                byteLength = item.byteLength,
                duration = item.duration,
                kind = trackStoreKind,
                archiveVersion = version,
                coverImageUrl = item.coverImageUrl,
                audiobookGuids = setOf(guid),
                audioAsset = item.audioAsset
            ))
        }

        val album = Album(
           guid = guid,
           title = title,
           artist = artist,
           kind = trackStoreKind,
           coverImageUrl = coverImageUrl,
           archiveVersion = version,
           trackGuids = tracks.map { it.guid }
        )

        return Pair(album, tracks)
    }

    /**
     * Logs lazily and returns null, so a call site can log and return in one expression.
     */
    private fun generateMetadataError(lazyMessage: () -> String): Pair<Album, List<Track>>? {
        Log.error(lazyMessage)
        return null
    }

    /**
     * Accepted only for a live instance with no held download subscription and no tracks yet
     * (diskState CREATED); returns false otherwise or when generation fails.
     */
    fun createMetadata(
        items: List<ItemMetadata>,
        archiveVersion: Int,
        title: String,
        author: String,
        coverImageUrl: URL?,
        kind: Kind
    ): Boolean {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Should not create metadata for an invalidated/disposed Audiobook instance" }
            DebugUtils.printStackTrace(2)
            return false
        }

        if (progressDisposable != null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Should not create metadata for an Audiobook that already has tracks" }
            DebugUtils.printStackTrace(2)
            return false
        }

        if (diskState != DiskState.CREATED) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Should not create metadata for an Audiobook that is downloaded or downloading" }
            DebugUtils.printStackTrace(2)
            return false
        }

        val result = generateMetadata(items, archiveVersion, title, author, coverImageUrl, kind)

        if (result == null) {
            Log.error { "Could not generate metadata." }
            return false
        }

        // The fields take the values the track store returns, not the generated ones.
        album = trackStore.setAlbum(result.first)
        tracks = trackStore.setTracks(result.second)

        if (coverImageUrl != null) {
            // The presentation-changed event is posted when the cover fetch succeeds and when it
            // fails.
            coverImageStore.fetchCoverImage(coverImageUrl).subscribe { _, error ->
                postOnChangedPresentationState()
                if (error != null) {
                    Log.error(error)
                }
            }
        }

        fetchTrackCoverImages(tracks)

        return true
    }

    /**
     * Resumes only a partially downloaded book with no held subscription. Cover images are fetched
     * again before the download restarts.
     */
    fun continueDownload(accessToken: String) {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Should not continue download for invalidated/disposed Audiobook instance" }
            DebugUtils.printStackTrace(2)
            return
        }

        if (progressDisposable != null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Download already in progress, this method shall only be called to resume stopped downloads" }
            DebugUtils.printStackTrace(2)
            return
        }

        if (diskState != DiskState.PARTIALLY_DOWNLOADED) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Download can only be continued if audiobook state is partially downloaded and version matches the expected value" }
            DebugUtils.printStackTrace(2)
            return
        }

        val album = album
        if (album == null) {
            Log.error("No album, download hasn't been started?")
            return
        }

        album.coverImageUrl?.let(coverImageStore::fetchCoverImage)?.subscribe { _, error ->
            if (error != null) {
                Log.error(error)
            }
        }
        fetchTrackCoverImages(tracks)

        startOrContinueDownload(accessToken)
    }

    /**
     * Only the album is checked here; any previous progress subscription is disposed and replaced
     * in startOrContinueDownload.
     */
    fun startDownload(accessToken: String) {
        if (album == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Should not start audiobook downloads before tracks & album are created it" }
            DebugUtils.printStackTrace(2)
            return
        }

        startOrContinueDownload(accessToken)
    }

    /**
     * Returns false with no side effects when there are no tracks or no album; otherwise returns
     * what downloadTracks reports.
     */
    private fun startOrContinueDownload(accessToken: String): Boolean {
        if (tracks.isEmpty()) {
            return false
        }

        val albumGuid = album?.guid?.toString()

        if (albumGuid == null) {
            return false
        }

        // Duplicate GUIDs are removed, so each track is requested and tracked once.
        val trackGuids = tracks.map(Track::guid).distinct()
        val downloading = trackStore.downloadTracks(albumGuid, trackGuids, accessToken)

        // Any previous subscription is disposed before it is replaced, so only one progress stream
        // updates this instance.
        progressDisposable?.dispose()
        progressDisposable = trackStore.progress(trackGuids)
            .doFinally {
                _loadingState = null
                progressDisposable?.dispose()
                progressDisposable = null
            }
            .subscribeBy(
                onNext = { progress ->
                    when (progress) {
                        is DownloadProgress.Waiting -> {
                            // no-op
                        }
                        is DownloadProgress.TrackDownloaded -> {
                            // Each finished track may move the book from UNDOWNLOADED to
                            // PARTIALLY_DOWNLOADED or to DOWNLOADED, and it changes the TOC's
                            // downloaded flags.
                            updateStatesDueToDownloadProgress()
                        }
                        is DownloadProgress.AllTracksDownloaded -> {
                            // The loading state is cleared before the events go out, so listeners
                            // that read loadingState see null.
                            _loadingState = null
                            postOnChangedDiskState()
                            postOnChangedLoadingState()
                            postOnSucceededLoading()
                        }
                        is DownloadProgress.DownloadFailed -> onDownloadError(progress.error)
                        is DownloadProgress.Progress -> {
                            // Each progress update replaces the whole state with the store's
                            // totals.
                            _loadingState = LoadingState(
                                totalBytesDownloaded = progress.bytesDownloaded,
                                totalExpectedByteLength = progress.bytesExpected
                            )

                            postOnChangedLoadingState()
                        }
                    }
                },
                onError = { exception -> onDownloadError(exception as Exception) }
            )

        // Set after subscribing. For example, tracks of 1000 and 2500 bytes give 0 of 3500.
        _loadingState = LoadingState(
            totalBytesDownloaded = 0,
            totalExpectedByteLength = tracks.map { it.byteLength }.sum()
        )

        postOnChangedLoadingState()

        return downloading
    }

    /**
     * The disk state event is posted because the tracks that finished before the failure stay
     * downloaded.
     */
    private fun onDownloadError(error: Throwable) {
        Log.error("Failed", error)
        _loadingState = null
        postOnChangedDiskState()
        postOnChangedLoadingState()
        postOnFailedLoading(error)
    }

    /**
     * For example, with TOC durations 60, 90 and 30 and a position at file 2, 5000 ms in, the
     * audiobook position is 60000 + 90000 + 5000 = 155000 ms.
     */
    fun playbackInfoAtPosition(position: Position): PositionPlaybackInfo {
        return when (diskState) {
            DiskState.DOWNLOADED, DiskState.PARTIALLY_DOWNLOADED, DiskState.UNDOWNLOADED -> {
                val toc = latestToc
                var absolutePositionInAudiobook = 0

                // Every file before fileIndex adds its whole duration; file 0 has none before it.
                // Without a TOC, only the in-file position is reported.
                if (position.fileIndex > 0 && toc != null && position.fileIndex < toc.entries.size) {
                    toc.entries
                        .take(position.fileIndex)
                        .forEach { absolutePositionInAudiobook += it.duration * 1000 }
                }

                PositionPlaybackAvailable(
                    audiobookPositionMillis = absolutePositionInAudiobook + position.positionInFile,
                    intraAudioFilePositionMillis = position.positionInFile
                )
            }
            // A book with no tracks has nothing to play.
            DiskState.CREATED -> PositionPlaybackNotAvailable
        }
    }

    /**
     * Cancels the album download through the library's track store and drops the subscription.
     * Then it posts the loading-changed event followed by the stopped event.
     */
    fun stopLoading(stopPlayer: Boolean) {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Should not stop loading for invalidated/disposed Audiobook instance" }
            DebugUtils.printStackTrace(2)
            return
        }

        if (progressDisposable == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Can't stop loading unless we're currently in loading state and can stop my disposing" }
            DebugUtils.printStackTrace(2)
            return
        }

        // This goes through the library's track store, not the trackStore constructor field.
        library?.trackStore?.cancelAlbumDownload(guid)
        progressDisposable?.dispose()
        progressDisposable = null
        _loadingState = null

        if (stopPlayer) {
            stopPlayerIfNeeded()
        }

        postOnChangedLoadingState()
        postOnStoppedLoading()
    }

    /**
     * Recomputed on every read by asking the store for each track's state. For example, three
     * tracks with one downloaded give PARTIALLY_DOWNLOADED. Every non-CREATED result is also
     * recorded in lastKnownDiskState.
     */
    val diskState: DiskState
        get() {
            if (tracks.isEmpty()) {
                return DiskState.CREATED
            }

            if (tracks.any { library?.trackStore?.state(it.guid) is TrackState.Downloaded}) {
                return if (tracks.all { library?.trackStore?.state(it.guid) is TrackState.Downloaded}) {
                    DiskState.DOWNLOADED.also { lastKnownDiskState = it }
                } else {
                    DiskState.PARTIALLY_DOWNLOADED.also { lastKnownDiskState = it }
                }
            }

            return DiskState.UNDOWNLOADED.also { lastKnownDiskState = it }
        }

    /**
     * Presentable exactly when the instance is live and has at least one track.
     */
    val presentationState: PresentationState
        get() {
            if (isInvalidated) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Should not query presentation state for invalidated/disposed Audiobook instance" }
                DebugUtils.printStackTrace(2)
                return PresentationState.UNPRESENTABLE
            }

            if (tracks.isNotEmpty()) {
                return PresentationState.PRESENTABLE
            }

            return PresentationState.UNPRESENTABLE
        }

    /**
     * Returns null unless the book is presentable. The player activity is addressed by class name,
     * and the GUID, the optional start position and the optional playback metadata go in as
     * extras.
     */
    fun intentForPlayerActivity(context: Context, position: Position?, metadata: Metadata? = null): Intent? {
        if (presentationState != PresentationState.PRESENTABLE) {
            return null
        }

        return Intent().setClassName(context, "fi.selbenix.booklibraryui.audiobooks.AudiobookPlayerActivity").also {
            it.putExtra("guid", guid.toString())
            if (position != null) {
                it.putExtra("audio_start_position_key", position)
            }

            if (metadata != null) {
                it.putExtra("metadata", PlaybackMetadata.from(metadata))
            }
        }
    }

    /**
     * Completes both subjects, so subscribers to events and tocUpdate get completion, and asks the
     * library's store to cancel this album's download.
     */
    internal fun invalidate() {
        isInvalidated = true
        tocUpdateSubject.onComplete()
        eventPublisher.onComplete()
        library?.trackStore?.cancelAlbumDownload(guid)
    }

    /**
     * Looked up again from Provider on every access and may be null; all calls through it are
     * null-safe.
     */
    private val library: AudiobookLibrary?
        get() = Provider.audiobookLibrary.get()

    internal val tocUpdate: Observable<TocUpdate> = tocUpdateSubject

    /**
     * Unlike presentationState, this never asserts or logs; it just combines the two conditions.
     */
    fun isValid(): Boolean {
        if (isInvalidated) {
            return false
        }
        return tracks.isNotEmpty()
    }

    /**
     * Written only by generateToc and loadState.
     */
    internal var latestToc: Toc? = null

    /** call on a background thread to load the TOC */
    internal fun loadState() {
        Assertions.assertNotMainThread()
        val state = diskState
        // The TOC is only built once at least one track is on disk; otherwise latestToc keeps its
        // previous value.
        when (state) {
            DiskState.DOWNLOADED, DiskState.PARTIALLY_DOWNLOADED -> {
                latestToc = generateToc()
            }
            else -> {}
        }
    }

    /**
     * The player is invalidated only if this book has one and it has a current TOC entry.
     */
    private fun stopPlayerIfNeeded() {
        library?.let { controller ->
            if (controller.hasAudiobookPlayer(this)) {
                val player = controller.audiobookPlayer(this)
                if (player.currentTocEntry != null) {
                    player.invalidate()
                }
            }
        }
    }

    /**
     * Unlike createMetadata, this skips the download and disk state checks. It replaces the stored
     * metadata, removes tracks that have dropped out, and pushes a new TOC with the source
     * metadata.
     */
    fun updateMetadata(
        items: List<ItemMetadata>,
        archiveVersion: Int,
        title: String,
        author: String,
        coverImageUrl: URL?,
        kind: Kind,
        sourceMetadata: Metadata,
    ): Boolean {
        if (isInvalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Should not update metadata for an invalidated/disposed Audiobook instance" }
            DebugUtils.printStackTrace(2)
            return false
        }

        val result = generateMetadata(items, archiveVersion, title, author, coverImageUrl, kind)

        if (result == null) {
            Log.error { "Could not generate metadata." }
            return false
        }

        // Delete the stored tracks that are no longer part of the new metadata
        val guidsForItemsToKeep = mutableListOf<Guid>()

        // generateMetadata has already returned null if any item lacked a GUID, so in practice
        // every item is collected here.
        items.forEach {
            if (it.guid != null) {
                guidsForItemsToKeep.add(it.guid)
            }
        }

        val oldTrackGuids = tracks.map(Track::guid)
        // For example, old tracks A, B and C with new items B, C and D delete only A.
        val guidsForItemsToDelete = oldTrackGuids.filterNot { it in guidsForItemsToKeep }

        // Stale tracks are deleted before the new album and tracks are stored.
        trackStore.delete(guid, guidsForItemsToDelete)

        album = trackStore.setAlbum(result.first)
        tracks = trackStore.setTracks(result.second)

        fetchTrackCoverImages(tracks)

        val toc = generateToc()

        // Unlike download progress updates, this TOC update carries playback metadata built from
        // the source metadata.
        tocUpdateSubject.onNext(TocUpdate(toc, PlaybackMetadata.from(sourceMetadata)))

        return true
    }

    /**
     * Acts only on PodcastSeriesMetadata and rebuilds the metadata only if the episode GUIDs or
     * the audio assets differ from the current tracks.
     */
    fun updateTracksFromMetadata(metadata: Metadata) {
        if (metadata is PodcastSeriesMetadata) {
            // The lists are compared in order, so the same GUIDs in a new order also count as a
            // change.
            var downloadInfoHasChanges = tracks.map { it.guid } != metadata.episodes.map { it.guid }
            Log.debug { "Guids have changed: $downloadInfoHasChanges" }

            DownloadInfo.fromPodcastSeries(metadata)?.let { newDownloadInfo ->
                if (!downloadInfoHasChanges) {
                    val currentItems = tracks.map(Track::audioAsset)
                    val newItems = newDownloadInfo.audio?.items?.map(AudioItem::audioAsset)

                    // If the new download info has no audio items, newItems is null and never
                    // equals the current list, so the null check below ends the update.
                    downloadInfoHasChanges = currentItems != newItems
                    Log.debug { "Audio assets have changed: $downloadInfoHasChanges" }
                }

                if (!downloadInfoHasChanges) {
                    Log.debug { "No changes detected in metadata." }
                    return
                }

                Log.debug { "Updating metadata." }

                val newAudioItems = newDownloadInfo.audio?.items
                if (newAudioItems == null) {
                    Log.error("No audio items in generated download info.")
                    return
                }

                updateMetadata(
                    newAudioItems.map { newAudioItem ->
                        ItemMetadata(
                            newAudioItem.title,
                            newAudioItem.artist,
                            newAudioItem.guid,
                            newDownloadInfo.audioCoverUrl,
                            newAudioItem.audioAsset ?: run {
                                // This return leaves updateTracksFromMetadata entirely, so one
                                // missing asset cancels the whole update.
                                Log.error("Missing audio asset for '${newAudioItem.guid}', bailing out.")
                                return
                            }
                        )
                    },
                    1,
                    newDownloadInfo.title,
                    newDownloadInfo.author ?: album?.artist ?: "",
                    metadata.coverUrl,
                    newDownloadInfo.trackStoreKind,
                    metadata
                )
            }
        }
    }

    /**
     * Updated only as a side effect of reading diskState, and never to CREATED after construction.
     */
    private var lastKnownDiskState = DiskState.CREATED

    /**
     * One thin wrapper per Event type, so callers never build Event values themselves.
     */
    private fun postOnChangedPresentationState() = eventPublisher.onNext(Event.PresentationStateChanged)
    private fun postOnChangedDiskState() = eventPublisher.onNext(Event.DiskStateChanged)
    private fun postOnChangedLoadingState() = eventPublisher.onNext(Event.LoadingStateChanged)
    private fun postOnStoppedLoading() = eventPublisher.onNext(Event.LoadingStopped)
    private fun postOnSucceededLoading() = eventPublisher.onNext(Event.LoadingSucceeded)
    private fun postOnFailedLoading(error: Throwable) = eventPublisher.onNext(Event.LoadingFailed(error))

    /**
     * Reading diskState refreshes lastKnownDiskState, so the comparison is against the state seen
     * on the previous read. A new TOC is pushed after every downloaded track, with no playback
     * metadata.
     */
    private fun updateStatesDueToDownloadProgress() {
        val previousDiskState = lastKnownDiskState
        val currentDiskState = diskState
        if (currentDiskState != previousDiskState) {
            postOnChangedDiskState()
        }

        val toc = generateToc()
        tocUpdateSubject.onNext(TocUpdate(toc, null))
    }
}
