/*
 * Queues audiobook tracks for offline playback. For each track it gets a playback URL, downloads a
 * DRM license when one is needed, and then adds a request keyed by the track guid to the media3
 * DownloadManager. Events reach subscribers through one stream, which this class feeds directly
 * and a DownloadListener registered at construction also feeds. Pending work is grouped by the
 * caller's id so cancelDownload can dispose it, and a group is dropped once it is empty.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.PublishSubject
import java.net.URL

internal class OfflineTrackManager(
    private val downloadManager: DownloadManager,
    private val playbackUrlFetch: PlaybackUrlFetch,
    private val offlineLicenseStore: OfflineLicenseStore,
    scheduler: Scheduler,
) {
    /**
     * Shared with the DownloadListener; subscribers receive its events on the constructor's
     * scheduler through offlineTrackEvents.
     */
    private val offlineTrackEventsPublisher = PublishSubject.create<OfflineTrackEvent>()
    val offlineTrackEvents: Observable<OfflineTrackEvent> = offlineTrackEventsPublisher
        .observeOn(scheduler)

    /**
     * Outer key is the caller's id and inner key is the track guid; an entry is removed in
     * doFinally once its work ends.
     */
    private val downloadDisposables = mutableMapOf<String, MutableMap<Guid, Disposable>>()

    init {
        val listener = DownloadListener(offlineTrackEventsPublisher, scheduler)
        downloadManager.addListener(listener)
    }

    fun download(id: String, tracks: List<Track>, token: String?) {
        if (tracks.isEmpty()) return

        // Notify that they're queued
        tracks.forEach {
            offlineTrackEventsPublisher.onNext(
                OfflineTrackEvent.Queued(it.guid)
            )
        }

        // Setup download requests
        val tracksWithUniqueDrmKey = tracks.fold(mutableListOf<Track>()) { acc, track ->
            if (acc.any { it.audioAsset.audioKeyId == track.audioAsset.audioKeyId }.not()) {
                acc.add(track)
            }
            acc
        }.associateBy { it.guid }

        // Handle asynchronous work in parallel and store disposables so that we can cancel/dispose
        // them if requested
        val disposables = tracks.map { track ->
            val urlSingle = when (track.audioAsset.audioFormat) {
                AudioFormat.MP3 -> {
                    // For mp3, there is no request to make for a playback url. Just the token
                    val uri = track.audioAsset.url.toAndroidUri().buildUpon().apply {
                        token?.let {
                            appendQueryParameter("token", it)
                        }
                    }.build()

                    // Wrapped in a list to match the DASH fetch result; only the first URL is used
                    // below.
                    Single.just(listOf(URL(uri.toString())))
                }
                AudioFormat.DASH -> {
                    // Fetch playback url for every track that has dash format
                    playbackUrlFetch.playbackUrls(listOf(track.audioAsset.url), token)
                }
            }

            // If there are any drm licenses, download them if this is the first track that has its key id
            val disposable = urlSingle.flatMap { trackUrls ->
                val url = trackUrls[0]

                // A protected track whose key was already claimed by an earlier track skips the
                // license fetch. The URL is passed on unchanged either way, and an empty URL list
                // throws inside flatMap, which ends up as DownloadFailed.
                if (track.audioAsset.hasDrm && tracksWithUniqueDrmKey.containsKey(track.guid)) {
                    offlineLicenseStore.downloadLicense(track.audioAsset, track.guid, url, token)
                        .map { url }
                } else {
                    Single.just(url)
                }
            }.doFinally {
                // Runs on success, error or dispose, so finished or cancelled work never stays
                // tracked.
                downloadDisposables[id]?.remove(track.guid)
                checkDisposables(id)
            }.subscribeBy(
                onError = { throwable ->
                    offlineTrackEventsPublisher.onNext(
                        OfflineTrackEvent.DownloadFailed(track.guid, throwable)
                    )
                },
                onSuccess = { url ->
                    val request = DownloadRequest.Builder(track.guid.toString(), url.toAndroidUri()).build()
                    downloadManager.addDownload(request)
                    downloadManager.resumeDownloads()
                }
            )

            // If the Single already finished during subscribe, as with Single.just for MP3, its
            // disposable is already disposed and is filtered out here; its doFinally ran before
            // the map was stored.
            track.guid to disposable
        }.toMap().filterValues { !it.isDisposed }

        // Work still pending for the id stays tracked; a repeated track replaces its older work.
        val stored = downloadDisposables.remove(id) ?: mutableMapOf()
        // Downloading the same guid again under this id disposes the older pending work first.
        disposables.forEach { (guid, disposable) ->
            stored.remove(guid)?.dispose()
            stored[guid] = disposable
        }
        downloadDisposables[id] = stored
        checkDisposables(id)
    }

    fun cancelDownload(id: String) {
        // Disposing fires each doFinally, which removes the entry; checkDisposables then drops the
        // empty group.
        downloadDisposables[id]?.values?.forEach { it.dispose() }
        checkDisposables(id)
    }

    fun delete(tracks: List<Track>) {
        // Removes both the stored download and its license, and emits Deleted for every track
        // given.
        tracks.forEach {
            downloadManager.removeDownload(it.guid.toString())
            offlineLicenseStore.removeLicense(it)
            offlineTrackEventsPublisher.onNext(OfflineTrackEvent.Deleted(it.guid))
        }
    }

    fun forceRenewLicenses(tracks: Collection<Track>): Single<Unit> {
        // Reads the download index on the io scheduler and skips tracks that have no stored
        // download, then renews only those on the UI scheduler.
        return Single.fromCallable {
            tracks.mapNotNull { track ->
                val download = downloadManager.downloadIndex.getDownload(track.guid.toString())
                download?.let { track to it }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(UiScheduler.scheduler)
            .flatMap { relevantTracks -> offlineLicenseStore.forceRenewLicenses(relevantTracks) }
    }

    /**
     * An absent group is left alone; only an existing empty group is removed.
     */
    private fun checkDisposables(id: String) {
        val downloads = downloadDisposables[id]
        if (downloads?.isEmpty() == true) downloadDisposables.remove(id)
    }
}
