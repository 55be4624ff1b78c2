/*
 * Builds a playable media item for an audiobook track, choosing between a completed download and a
 * network stream. The public entry reads the track on the main thread, then moves to the
 * background executor and checks the download index. Completed downloads are rebuilt from the
 * stored download request; anything else is streamed from the asset URL. Each path then splits by
 * audio format: MP3 builds the item directly, while DASH either loads a stored offline license or
 * resolves a playback URL and reads its manifest format. The result is wrapped together with the
 * track's audio asset and any local license.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadIndex
import fi.selbenix.booklibraryui.feed.AudioFormat
import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.Executor

class MediaItemProvider(
    private val trackStore: TrackStore,
    private val downloadIndex: DownloadIndex,
    private val playbackUrlFetch: PlaybackUrlFetch,
    private val offlineLicenseStore: OfflineLicenseStore,
    private val backgroundExecutor: Executor,
    private val dataSourceFactory: DataSource.Factory,
) {
    // region Public

    fun mediaItem(
        trackGuid: Guid,
        accessToken: String?
    ): Single<MediaItemWrapper> {
        // Must be called on the main thread. The track store is read before any scheduler change,
        // and only the work after observeOn runs on the background executor.
        Assertions.assertMainThread()
        val track = trackStore.track(trackGuid)
        return if (track != null) {
            Single.just(track)
                .observeOn(Schedulers.from(backgroundExecutor))
                .flatMap { mediaItem(it, accessToken) }
        } else {
            // An unknown guid fails the returned Single with TrackNotFound instead of throwing to
            // the caller.
            Single.error(AudiobooksError.TrackNotFound(trackGuid))
        }
    }

    // endregion

    // region Private - MediaItem

    private fun mediaItem(
        track: Track,
        accessToken: String?
    ): Single<MediaItemWrapper> {
        // The download index is keyed by the track guid's string form, and a track with no
        // download record gives null here.
        val download = downloadIndex.getDownload(track.guid.toString())

        // Only a fully completed download counts as offline. A null, queued, failed or partial
        // download falls through to streaming.
        return if (download?.state == Download.STATE_COMPLETED) {
            RichieErrorReporting.addBreadcrumb("Media item is downloaded: ${track.guid}")
            offlineMediaItem(track, download)
        } else {
            RichieErrorReporting.addBreadcrumb("Media item is streaming: ${track.guid}")
            streamingMediaItem(track, accessToken)
        }
    }

    // endregion

    // region Private - MediaItem - Offline

    @Suppress("WhenWithOnlyElse")
    private fun offlineMediaItem(
        track: Track,
        download: Download
    ): Single<MediaItemWrapper> {
        return when (track.audioAsset.audioFormat) {
            AudioFormat.MP3 ->
                Single.fromCallable {
                    // The stored download request is turned back into a media item, so its URI is
                    // used instead of the asset URL.
                    val wrapper = download.request.toMediaItem().buildUpon()
                        .addAudioAssetAndDrmIfRequired(
                            track = track,
                        )
                        .build()

                    MediaItemWrapper(
                        mediaItem = wrapper,
                        audioAsset = track.audioAsset,
                        localLicense = null
                    )
                }
            AudioFormat.DASH -> {
                // Starting from just(Unit) defers the offlineLicenseSingle call until
                // subscription, so the license lookup runs downstream of the earlier move to the
                // background executor.
                Single.just(Unit)
                    .flatMap { offlineLicenseSingle(track, download) }
                    .map { mergedOptionalLicense ->
                        val (localLicense) = mergedOptionalLicense
                        // The destructured license is null when the asset has no DRM, and in that
                        // case the format passed along is null as well.
                        val builder = download.request.toMediaItem().buildUpon()
                        val mediaItem = builder.addAudioAssetAndDrmIfRequired(
                            track = track,
                            format = localLicense?.format,
                            localLicense = localLicense,
                        ).build()

                        MediaItemWrapper(
                            mediaItem = mediaItem,
                            audioAsset = track.audioAsset,
                            localLicense = localLicense,
                        )
                    }
            }
        }
    }

    private fun offlineLicenseSingle(
        track: Track,
        download: Download
    ): Single<Optional<LocalLicense>> {
        // Only DRM assets need a stored license. It is looked up by the download request's URI,
        // the track guid and the audio asset.
        return if (track.audioAsset.hasDrm) {
            offlineLicenseStore.localLicense(
                url = URL(download.request.uri.toString()),
                trackGuid = track.guid,
                audioAsset = track.audioAsset,
            ).map { Optional(it) }
        } else {
            // A non-DRM asset yields an empty Optional, so the DASH branch above handles both
            // cases with the same map.
            Single.just(Optional(null))
        }
    }

    // endregion

    // region Private - MediaItem - Streaming

    @Suppress("WhenWithOnlyElse")
    private fun streamingMediaItem(
        track: Track,
        accessToken: String?
    ): Single<MediaItemWrapper> {
        return when (track.audioAsset.audioFormat) {
            AudioFormat.MP3 ->
                Single.fromCallable {
                    val builder = MediaItem.Builder()
                    MediaItemWrapper(
                        mediaItem = builder
                            .setUri(
                                track.audioAsset.url.toAndroidUri().buildUpon()
                                    .apply {
                                        // The token is added as a "token" query parameter. With a
                                        // null token, the asset URL is used unchanged.
                                        if (accessToken != null) {
                                            appendQueryParameter("token", accessToken)
                                        }
                                    }
                                    .build()
                                    .toString()
                            )
                            .addAudioAssetAndDrmIfRequired(
                                track = track,
                            )
                            .build(),
                        audioAsset = track.audioAsset,
                        localLicense = null,
                    )
                }
            // A DASH stream first resolves a playback URL from the asset URL and access token. It
            // then moves back to the background executor, so that formatFromManifest runs there
            // and not on the thread where playbackUrl emits.
            AudioFormat.DASH ->
                playbackUrlFetch.playbackUrl(
                    url = track.audioAsset.url,
                    accessToken = accessToken,
                )
                    .observeOn(Schedulers.from(backgroundExecutor))
                    .map { streamingMediaItemFromUrl(track, it) }
        }
    }

    private fun streamingMediaItemFromUrl(
        track: Track,
        url: URL
    ): MediaItemWrapper {
        // The format is read from the manifest at the resolved URL and handed to the DRM setup.
        // When streaming there is no local license, so the wrapper's license stays null.
        val format = formatFromManifest(dataSourceFactory, url)
        val builder = MediaItem.Builder()
        val wrapper = builder
            .setUri(url.toString())
            .addAudioAssetAndDrmIfRequired(
                track = track,
                format = format,
            )
            .build()

        return MediaItemWrapper(
            mediaItem = wrapper,
            audioAsset = track.audioAsset,
            localLicense = null,
        )
    }

    // endregion
}
