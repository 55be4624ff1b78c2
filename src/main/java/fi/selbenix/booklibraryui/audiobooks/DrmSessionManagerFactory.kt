package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.datasource.DataSource
import fi.selbenix.booklibraryui.feed.AudioAsset
import java.util.UUID

/**
 * Builds DRM session managers whose licence requests go through [MediaAssetServiceDrmCallback]
 * (bearer token, asset and key ids) to the stream's licence server, or to the default one from
 * [externalUrlProvider]. ClearKey keys are kept per key id for the life of the factory.
 */
class DrmSessionManagerFactory(
    private val externalUrlProvider: ExternalUrlProvider,
    private val dataSourceFactory: DataSource.Factory,
) {
    private val clearKeyLicenseCache: MutableMap<String, ByteArray> = java.util.concurrent.ConcurrentHashMap()

    fun drmSessionManager(token: String?, audioAsset: AudioAsset, uuid: UUID): DefaultDrmSessionManager {
        val httpCallback = HttpMediaDrmCallback(externalUrlProvider.drmLicenseUrl(), dataSourceFactory)
        val callback = MediaAssetServiceDrmCallback(audioAsset, token, httpCallback, clearKeyLicenseCache)
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .build(callback)
    }

    /** For offline playback ([localLicense] given) the manager plays with the stored key set. */
    fun drmSessionManagerProvider(
        token: String?,
        audioAsset: AudioAsset,
        uuid: UUID,
        localLicense: LocalLicense?,
    ): DrmSessionManagerProvider {
        val manager = drmSessionManager(token, audioAsset, uuid).apply {
            localLicense?.let { setMode(DefaultDrmSessionManager.MODE_PLAYBACK, it.keySetId) }
        }
        return DrmSessionManagerProvider { manager }
    }
}
