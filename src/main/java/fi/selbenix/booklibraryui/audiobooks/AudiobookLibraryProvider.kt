/*
 * Builds the audiobook library and its collaborators once at startup and publishes the shared
 * pieces through Provider. A leftover legacy library directory is deleted first and reported as a
 * LibraryDeleted event. A single download queue and a single data source factory are shared by the
 * cover images, DRM, offline licenses, offline tracks, caching and media items. The library is
 * stored in library before startupEvent completes, so code that waits for completion can read it.
 * The ReplaySubject lets subscribers that attach later still receive both the deletion event and
 * the completion.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.content.Context

import androidx.media3.datasource.cache.CacheDataSource

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.AdsPrivateApi
import fi.selbenix.booklibraryui.FileProvider
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.sharedaudio.PlayingNotificationBuilder
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.ReplaySubject

import java.io.File
import java.util.concurrent.Executors

object AudiobookLibraryProvider {
    /**
     * A ReplaySubject, so LibraryDeleted and the completion signal reach subscribers even if they
     * subscribe after initializeLibrary has run.
     */
    private val startupEventPublisher = ReplaySubject.create<StartupEvent>()

    val startupEvent: Observable<StartupEvent> = startupEventPublisher


    /**
     * Stays null until initializeLibrary finishes, because it is only assigned at the very end of
     * that method.
     */
    @SuppressLint("StaticFieldLeak")
    var library: AudiobookLibrary? = null
        private set

    fun initializeLibrary(
        context: Context,
        adManager: AdManager,
        tokenProvider: TokenProvider,
        externalUrlProvider: ExternalUrlProvider,
        libraryLocation: File = context.filesDir,
    ): AudiobookLibrary {
        // Runs first, so DimensionProvider.maxCoverHeight holds the resource value instead of 0
        // before any other component is built.
        DimensionProvider.configure(context)

        fun incompatibleLibraryMessage() =
            "Incompatible audiobook library detected, deleting everything..."

        val audiobooksDirectory = FileProvider.audiobooksDirectory(libraryLocation)
        val oldAudiobooksDirectory = FileProvider.legacyAudiobooksDirectory(libraryLocation)
        // A legacy directory is removed in full and reported once. When no legacy directory
        // exists, no event is emitted and the existing library is kept.
        if (oldAudiobooksDirectory.exists()) {
            Log.debug { incompatibleLibraryMessage() }
            Helpers.deleteDirectory(oldAudiobooksDirectory)
            startupEventPublisher.onNext(StartupEvent.LibraryDeleted)
        }

        val networking = AdsPrivateApi.appdataNetworking(adManager)

        val downloadQueue = URLDownloadQueue(
            "fi.selbenix.audiobooks.downloads",
            context,
            urlDownloadFactory = networking,
        )

        val uiExecutor = ExecutorPool.uiExecutor
        val fsExecutor = ExecutorPool.fsExecutor
        val cpuExecutor = ExecutorPool.cpuExecutor

        // Dedicated single thread for offline DRM license work
        val drmExecutor = Executors.newSingleThreadExecutor()

        val coverImageStore = CoverImageStore(
            directory = FileProvider.coverImageDirectory(libraryLocation),
            tempDirectory = FileProvider.downloadTempDirectory(libraryLocation),
            downloadQueue = downloadQueue,
        )

        // migrations is null unless the legacy cover directory exists. The old store reads that
        // directory and shares the temp directory and download queue with the new store.
        val migrations = FileProvider.legacyCoverImageDirectory(libraryLocation).takeIf { it.exists() }?.let {
            val oldCoverImageStore = CoverImageStore(
                directory = it,
                tempDirectory = FileProvider.downloadTempDirectory(libraryLocation),
                downloadQueue = downloadQueue,
            )
            Migrations(oldCoverImageStore, it, coverImageStore)
        }

        Provider.coverImageStore.set(coverImageStore)

        // The single dataSourceFactory returned here is handed to DRM sessions, the license store,
        // the cache reader and the media item provider.
        val (downloadManager, dataSourceFactory, cache) = DownloadManagerFactory.create(
            context = context,
            trackContentsDirectory = FileProvider.trackContentsDirectory(libraryLocation),
        )
        val drmSessionManagerFactory = DrmSessionManagerFactory(externalUrlProvider, dataSourceFactory)
        Provider.drmSessionManagerFactory.set(drmSessionManagerFactory)

        val playbackUrlFetch = PlaybackUrlFetch(downloadQueue)

        // All offline license work runs on the dedicated single-thread drmExecutor, so these tasks
        // never run concurrently with each other.
        val licenseStore = OfflineLicenseStore(
            directory = FileProvider.licenseDirectory(libraryLocation),
            dataSourceFactory = dataSourceFactory,
            drmSessionManagerFactory = drmSessionManagerFactory,
            tokenProvider = tokenProvider,
            backgroundExecutor = drmExecutor,
            uiExecutor = uiExecutor,
        )
        Provider.offlineLicenseStore.set(licenseStore)

        val offlineTrackManager = OfflineTrackManager(
            downloadManager = downloadManager,
            playbackUrlFetch = playbackUrlFetch,
            offlineLicenseStore = licenseStore,
            scheduler = Schedulers.from(uiExecutor),
        )

        // With a null cache write sink factory, CacheDataSource reads cached data and falls back
        // to upstream without writing what it fetches into the cache.
        val cacheDataSourceFactory = CacheDataSource.Factory().apply {
            setCache(cache)
            setUpstreamDataSourceFactory(dataSourceFactory)
            setCacheWriteDataSinkFactory(null)
        }
        Provider.cacheDataSourceFactory.set(cacheDataSourceFactory)

        // Track state combines the persisted download index with the live offline track events
        // from offlineTrackManager.
        val trackStore = TrackStore(
            states = TrackStates(
                downloadIndex = downloadManager.downloadIndex,
                offlineTrackEvents = offlineTrackManager.offlineTrackEvents
            ),
            metadataStore = TrackMetadataStore(
                directory = FileProvider.trackMetadataContentsDirectory(libraryLocation),
                albumDirectory = FileProvider.albumMetadataContentsDirectory(libraryLocation),
                executor = fsExecutor
            ),
            offlineTrackManager = offlineTrackManager,
        )
        Provider.mediaItemProvider.set(
            MediaItemProvider(
                trackStore = trackStore,
                downloadIndex = downloadManager.downloadIndex,
                playbackUrlFetch = playbackUrlFetch,
                offlineLicenseStore = licenseStore,
                backgroundExecutor = cpuExecutor,
                dataSourceFactory = dataSourceFactory,
            )
        )

        val audiobookFactory = AudiobookFactory(trackStore, coverImageStore)

        val audiobookLibrary = AudiobookLibrary(
            audiobookFactory = audiobookFactory,
            fileExecutor = fsExecutor,
            uiExecutor = uiExecutor,
            context = context,
            trackStore = trackStore,
            migrations = migrations,
        )

        audiobookLibrary.addPlayerAnalyticsEventListener(BillingAnalyticsLogger(adManager))

        Blur.configure(uiExecutor, cpuExecutor)
        Provider.playingNotificationBuilder.set(
            PlayingNotificationBuilder(
                uiExecutor = uiExecutor,
                cpuExecutor = cpuExecutor,
                coverImageStore = coverImageStore,
            )
        )

        // Assigned before onComplete, so a subscriber that reacts to completion sees a non-null
        // library.
        library = audiobookLibrary
        startupEventPublisher.onComplete()
        return audiobookLibrary
    }
}
