package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.Download
import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Guid
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Offline DRM licences of downloaded tracks. Tracks that share a key id share one licence, so a
 * licence is stored once per key id: the key set id bytes in `<directory>/<key id>`.
 * Licence and manifest work runs on [backgroundExecutor]; downloads and renewals report on
 * [uiExecutor] (where the download manager is driven), local lookups on the background thread.
 */
class OfflineLicenseStore(
    private val directory: File,
    private val dataSourceFactory: DataSource.Factory,
    private val drmSessionManagerFactory: DrmSessionManagerFactory,
    private val tokenProvider: TokenProvider,
    private val backgroundExecutor: Executor,
    private val uiExecutor: Executor,
) {
    class LicenseNotFound(val trackGuid: Guid, val keyId: String?) : Exception("No offline licence for track $trackGuid")

    class NoFormat(val url: URL) : Exception("No DRM format in manifest $url")

    private val licenseForceRenewedPublisher = PublishSubject.create<Unit>()

    /** Emits after [forceRenewLicenses] has fetched new licences. */
    val licenseForceRenewed: Observable<Unit> = licenseForceRenewedPublisher

    /** The stored licence for a downloaded track, with the format read from the manifest at [url]. */
    fun localLicense(url: URL, trackGuid: Guid, audioAsset: AudioAsset): Single<LocalLicense> =
        Single.fromCallable {
            val keySetId = licenseFile(audioAsset)?.takeIf { it.exists() }?.readBytes()
                ?: throw LicenseNotFound(trackGuid, audioAsset.audioKeyId)
            LocalLicense(keySetId, formatFromManifest(dataSourceFactory, url))
        }
            .subscribeOn(Schedulers.from(backgroundExecutor))

    /** Fetches the licence for the stream at [url] with [token] and stores it under the asset's key id. */
    fun downloadLicense(audioAsset: AudioAsset, trackGuid: Guid, url: URL, token: String?): Single<Unit> =
        Single.fromCallable {
            val keyFile = licenseFile(audioAsset) ?: throw LicenseNotFound(trackGuid, null)
            val format = formatFromManifest(dataSourceFactory, url) ?: throw NoFormat(url)
            val helper = OfflineLicenseHelper(
                drmSessionManagerFactory.drmSessionManager(token, audioAsset, drmScheme(format)),
                DrmSessionEventListener.EventDispatcher()
            )
            try {
                val keySetId = helper.downloadLicense(format)
                directory.mkdirs()
                keyFile.writeBytes(keySetId)
            } finally {
                helper.release()
            }
        }
            .subscribeOn(Schedulers.from(backgroundExecutor))
            .observeOn(Schedulers.from(uiExecutor))

    /** Forgets the stored licence of the track's key id. */
    fun removeLicense(track: Track) {
        licenseFile(track.audioAsset)?.delete()
    }

    /**
     * Fetches new licences (one per key id) for the given downloaded tracks, with a fresh
     * PROTECTED_AUDIO token, then emits on [licenseForceRenewed].
     */
    fun forceRenewLicenses(tracks: List<Pair<Track, Download>>): Single<Unit> {
        val drmTracks = tracks.filter { it.first.audioAsset.hasDrm }
            .distinctBy { it.first.audioAsset.audioKeyId }
        if (drmTracks.isEmpty()) return Single.just(Unit)

        return token().flatMap { optionalToken ->
            val renewals = drmTracks.map { (track, download) ->
                downloadLicense(track.audioAsset, track.guid, URL(download.request.uri.toString()), optionalToken.value)
            }
            Single.zip<Unit, Unit>(renewals) { }
        }.doOnSuccess { licenseForceRenewedPublisher.onNext(Unit) }
    }

    private fun token(): Single<fi.selbenix.common.Optional<String>> =
        Single.create { emitter ->
            tokenProvider.token(
                TokenProvider.RequestReason.NoToken(),
                TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO
            ) { emitter.onSuccess(fi.selbenix.common.Optional(it)) }
        }

    private fun licenseFile(audioAsset: AudioAsset): File? =
        audioAsset.audioKeyId?.let { File(directory, it.replace(File.separatorChar, '_')) }
}
