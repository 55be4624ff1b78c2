/*
 * Resolves book metadata for guids by reading per-guid JSON files from a cache directory and
 * falling back to, or forcing, a multi-item network download. Public calls wrap Rx chains that do
 * disk and parsing work on the background scheduler and deliver results on the main scheduler.
 * Local lookups decode each file with one shared JSON configuration. A book with other formats is
 * merged into combined audio-and-text metadata when its sibling files decode. The LOCAL path
 * fetches only guids missing on disk, while the NETWORK path reports download failures as errors.
 * localAndRemoteMetadata streams a disk result and then a network result through one subject.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.PreparedTocEntry
import fi.selbenix.booklibraryui.audiobooks.TocEntry
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.feed.RecommendationsSerializer
import fi.selbenix.booklibraryui.feed.SourcePreference
import fi.selbenix.booklibraryui.library.metadataWithOtherFormats
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.Date
import java.util.concurrent.Executor

/**
 * Holds no mutable state of its own: the cache directory, the download queue and the executors are
 * its only shared resources.
 */
class BookMetadataProvider(
    private val prefixUrl: URL,
    private val cacheDir: File,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val downloadQueue: IUrlDownloadQueue,
    private val networkStateProvider: NetworkStateProvider
) {
    init {
        // Runs asynchronously, so a read queued right after construction may find no directory
        // yet; such reads just yield no metadata.
        backgroundExecutor.execute { if (!cacheDir.exists()) cacheDir.mkdirs() }
    }

    /**
     * Network fetches go through this factory, so they share the queue passed in rather than
     * opening connections directly.
     */
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)

    private val backgroundScheduler = Schedulers.from(backgroundExecutor)
    private val mainScheduler = Schedulers.from(mainExecutor)

    /**
     * Registers serializers for dates, recommendation requests and metadata; decoding cached files
     * and downloads both depend on this configuration.
     */
    private val jsonSerialization = JsonSerialization.create {
        contextual(Date::class, DateSerializer())
        contextual(RecommendationsRequests::class, RecommendationsSerializer)
        contextual(Metadata::class, MetadataSerializer)
    }

    /**
     * Looks on disk first and downloads only what is missing; an empty result makes first() throw,
     * which onErrorReturn turns into an empty Optional, as it does any other failure.
     */
    fun anySourceMetadata(guid: Guid): Single<Optional<Metadata?>> {
        return anySourceMetadata(listOf(guid))
            .map { Optional<Metadata?>(mergeMetadataToList(it.items.values).first()) }
            .onErrorReturn { Optional(null) }
            .observeOn(mainScheduler)
    }

    /**
     * Passes requireCombined = false, so a book whose formats cannot be combined still yields its
     * own single-format metadata instead of nothing.
     */
    fun localMetadata(guid: Guid): Single<Optional<Metadata?>> {
        return Single.just(guid)
            .observeOn(backgroundScheduler)
            .map { Optional<Metadata?>(loadCombinedMetadataFromDisk(guid, requireCombined = false)) }
            .observeOn(mainScheduler)
    }

    /**
     * Single.just(Unit).flatMap defers the disk read until subscription instead of running it when
     * the Single is built.
     */
    private fun anySourceMetadata(guids: Collection<Guid>): Single<MultiMetadataResult> {
        return Single.just(Unit)
            .flatMap { localMetadata(guids) }
            .flatMap { localMap ->
                anySourceMetadataRemainder(guids, localMap)
            }
    }

    /**
     * Returns only guids with a decodable file; unreadable or absent files are simply missing from
     * the map.
     */
    private fun localMetadata(guids: Collection<Guid>): Single<Map<Guid, Metadata>> {
        return Single.just(Unit)
            .observeOn(backgroundScheduler)
            .map { localMetadataMap(guids) }
    }

    private fun anySourceMetadataRemainder(
        guids: Collection<Guid>,
        localMap: Map<Guid, Metadata>
    ): Single<MultiMetadataResult> {
        // For example guids {A, B, C} with A cached leaves {B, C} to download.
        val remainingGuids = guids.minus(localMap.keys)
        Log.debug { "got ${localMap.keys.size} local items, ${remainingGuids.size} remaining" }

        // When every guid was found locally, no network request is made.
        return if (remainingGuids.isNotEmpty()) {
            // A download failure degrades to the local items alone, with no notFound list, so
            // LOCAL callers never see a network error.
            remoteMetadata(remainingGuids)
                .map { result ->
                    when (result) {
                        is RemoteMetadataResult.Success -> {
                            // Map plus lets a downloaded item replace a local one with the same
                            // guid.
                            MultiMetadataResult(
                                localMap + result.downloadResult.items,
                                result.downloadResult.notFound
                            )
                        }
                        is RemoteMetadataResult.Failure -> MultiMetadataResult(localMap)
                    }
                }
        } else {
            Single.just(MultiMetadataResult(localMap))
        }
    }

    /**
     * requireCombined decides what a failed combination returns: the requested item when false,
     * null when true.
     */
    private fun loadCombinedMetadataFromDisk(guid: Guid, requireCombined: Boolean): Metadata? {
        val metadata = loadMetadataFromDisk(guid) ?: return null

        if (metadata is BookMetadata && metadata.hasOtherFormats) {
            val otherFormatGuids = metadata.otherFormatGuids
            val otherFormats = otherFormatGuids
                .mapNotNull { guid ->
                    val item = loadMetadataFromDisk(guid)
                    if (item != null && item !is BookMetadata) {
                        Log.warn { "Unexpected metadata: $item" }
                    }
                    // Non-book siblings are dropped after the warning, so they never take part in
                    // combining.
                    item as? BookMetadata
                }
            // The requested item comes first in the set, so it becomes the text side; first {
            // it.hasAudio } throws when no item has audio, which runCatching turns into null.
            val allItems = setOf(metadata) + otherFormats
            val combined = runCatching<Metadata> {
                val audio = allItems.first { it.hasAudio }
                // The text side is the first item, which must have a supported text format
                val text = allItems.first()
                // A text type outside Metadata.textPriority also aborts combining, even when an
                // audio item exists.
                if (Metadata.textPriority.none { type -> type == text.textType }) {
                    throw Exception("No text format found")
                }
                CombinedBookMetadata(audio, text)
            }.getOrNull()
            return if (combined != null) {
                combined
            } else if (!requireCombined) {
                metadata
            } else {
                null
            }
        }

        return metadata
    }

    private fun loadMetadataFromDisk(guid: Guid): Metadata? {
        // A missing or unreadable file returns null before any parsing.
        val rawMetadata = Helpers.loadStringFromDisk(metadataFile(guid)) ?: return null

        return try {
            // Decode errors of any kind are logged and treated as a missing file, so one corrupt
            // cache entry never fails a batch.
            jsonSerialization.decodeFromString(MetadataSerializer, rawMetadata)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
    }

    private fun localMetadataMap(guids: Collection<Guid>): Map<Guid, Metadata> {
        // associateBy keys the result by each item's own guid; if two items share a guid, the last
        // one wins.
        return metadataWithOtherFormats(guids) { guid ->
            loadMetadataFromDisk(guid)
        }.associateBy { it.guid }
    }

    fun metadata(
        guids: Collection<Guid>,
        sourcePreference: SourcePreference = SourcePreference.LOCAL
    ): Single<MultiMetadataResult> {
        // Deferring through flatMap means neither disk nor network work starts until subscription.
        return Single.just(Unit)
            .flatMap { metadataForPreference(sourcePreference, guids) }
            .observeOn(mainScheduler)
    }

    private fun metadataForPreference(
        preference: SourcePreference,
        guids: Collection<Guid>
    ): Single<MultiMetadataResult> {
        Log.debug { "$preference, guid count: ${guids.size}" }

        return when (preference) {
            SourcePreference.NETWORK -> {
                // Unlike LOCAL, a failed download is rethrown here, so NETWORK callers get the
                // error itself.
                remoteMetadata(guids)
                    .map { result ->
                        when (result) {
                            is RemoteMetadataResult.Success -> MultiMetadataResult(
                                result.downloadResult.items,
                                result.downloadResult.notFound
                            )
                            is RemoteMetadataResult.Failure -> throw result.error
                        }
                    }
            }

            SourcePreference.LOCAL -> anySourceMetadata(guids)
        }
    }

    /**
     * Each guid maps to one file named after it in cacheDir, for example <guid>.json.
     */
    private fun metadataFile(guid: Guid): File {
        return File(cacheDir, "$guid.json")
    }

    private fun remoteMetadata(guids: Collection<Guid>): Single<RemoteMetadataResult> {
        // Checked at call time, before subscription, so offline calls fail fast without touching
        // the download queue.
        if (!networkStateProvider.isInternetConnectionAvailable())
            return Single.just(RemoteMetadataResult.Failure(Exception("no internet connection")))

        // An empty request succeeds with an empty result instead of issuing a download.
        if (guids.isEmpty()) return Single.just(RemoteMetadataResult.Success(MultiMetadataDownloadResult.empty()))

        // Any error from the download, including parsing, becomes a Failure value rather than an
        // error signal.
        return Single.just(Unit)
            .flatMap {
                // The download receives the guid-to-file mapping, so it uses the same cache paths
                // as the disk reads here.
                BookMultiMetadataDownload(
                    urlSingleFactory,
                    prefixUrl,
                    guids,
                    jsonSerialization,
                    ::metadataFile
                )
                    .download()
            }
            .observeOn(backgroundScheduler)
            .map<RemoteMetadataResult> { RemoteMetadataResult.Success(it) }
            .onErrorReturn { RemoteMetadataResult.Failure(it) }
    }

    /**
     * Emits the disk result (null when combining fails, since requireCombined = true), then the
     * network result, then completes; a network error arrives as onError after the disk value. The
     * chain starts at call time, and a PublishSubject keeps no values, so anything emitted before
     * a subscriber attaches is lost.
     */
    fun localAndRemoteMetadata(guid: Guid): Observable<MetadataResult> {
        val subject = PublishSubject.create<MetadataResult>()

        Single.just(Unit)
            .observeOn(backgroundScheduler)
            .map { Optional(loadCombinedMetadataFromDisk(guid, requireCombined = true)) }
            .observeOn(mainScheduler)
            .map {
                // The emission is a side effect inside map so the chain can continue to the
                // network fetch after handing out the disk value.
                subject.onNext(MetadataResult(it.value, ResultSource.DISK))
                it
            }
            .observeOn(backgroundScheduler)
            .flatMap { metadata(listOf(guid), SourcePreference.NETWORK) }
            .map { Optional(mergeMetadataToList(it.items.values).firstOrNull()) }
            .observeOn(mainScheduler)
            .subscribeBy(
                onError = { subject.onError(it) },
                onSuccess = {
                    subject.onNext(MetadataResult(it.value, ResultSource.NETWORK))
                    subject.onComplete()
                }
            )

        return subject
    }

    /**
     * Deletion runs in the background without reporting results; a file that does not exist is
     * simply skipped by delete().
     */
    fun removeCachedMetadata(guids: Collection<Guid>) {
        backgroundExecutor.execute {
            guids.forEach { metadataFile(it).delete() }
        }
    }

    /**
     * Prepares [entry] for playback with [token]: its media item (offline when the track is
     * downloaded, streaming otherwise), the cache-backed data source factory and the DRM session
     * manager factory. Waits until the audiobook library has published those services.
     */
    fun prepareTocEntry(token: Optional<String>, entry: TocEntry): Single<PreparedTocEntry> =
        Single.zip(
            Provider.mediaItemProvider.single,
            Provider.cacheDataSourceFactory.single,
            Provider.drmSessionManagerFactory.single
        ) { mediaItemProvider, dataSourceFactory, drmSessionManagerFactory ->
            Triple(mediaItemProvider, dataSourceFactory, drmSessionManagerFactory)
        }
            // The track lookup in MediaItemProvider must run on the main thread.
            .observeOn(mainScheduler)
            .flatMap { (mediaItemProvider, dataSourceFactory, drmSessionManagerFactory) ->
                mediaItemProvider.mediaItem(entry.guid, token.value)
                    .map { PreparedTocEntry(it, dataSourceFactory, drmSessionManagerFactory, token) }
            }
}
