package fi.selbenix.booklibraryui.audiobooks

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.dash.DashUtil
import java.net.URL
import java.util.UUID

/**
 * Names the media item after [track] (media id = track guid, title and artist) and, for DRM
 * assets, adds the DRM configuration: the scheme the stream's [format] offers (Widevine unless the
 * stream only offers ClearKey) and, for offline playback, the stored [localLicense] key set.
 */
internal fun MediaItem.Builder.addAudioAssetAndDrmIfRequired(
    track: Track,
    format: Format? = null,
    localLicense: LocalLicense? = null,
): MediaItem.Builder {
    setMediaId(track.guid.toString())
    setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(track.title)
            .setArtist(track.artist)
            .build()
    )
    if (track.audioAsset.hasDrm) {
        val drm = MediaItem.DrmConfiguration.Builder(drmScheme(format))
        localLicense?.let { drm.setKeySetId(it.keySetId) }
        setDrmConfiguration(drm.build())
    }
    return this
}

/** Widevine, unless the format's DRM init data offers ClearKey but not Widevine. */
internal fun drmScheme(format: Format?): UUID {
    val initData = format?.drmInitData ?: return C.WIDEVINE_UUID
    val schemes = (0 until initData.schemeDataCount).map { initData.get(it) }
    return if (schemes.none { it.matches(C.WIDEVINE_UUID) } && schemes.any { it.matches(C.CLEARKEY_UUID) }) {
        C.CLEARKEY_UUID
    } else {
        C.WIDEVINE_UUID
    }
}

/**
 * Loads the DASH manifest at [url] and returns the format of its first period (with the DRM init
 * data), or null when the manifest has no period or no such format. Blocks: call off the main thread.
 */
internal fun formatFromManifest(dataSourceFactory: DataSource.Factory, url: URL): Format? {
    val dataSource = dataSourceFactory.createDataSource()
    val manifest = DashUtil.loadManifest(dataSource, Uri.parse(url.toString()))
    if (manifest.periodCount == 0) return null
    return DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0))
}
