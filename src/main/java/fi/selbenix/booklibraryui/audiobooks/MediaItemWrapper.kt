package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.MediaItem
import fi.selbenix.booklibraryui.feed.AudioAsset

/**
 * A media item ready for the player, with the audio asset it plays (format and DRM key id decide
 * the media source) and the offline licence to use, when it plays a downloaded DRM track.
 */
data class MediaItemWrapper(
    val mediaItem: MediaItem,
    val audioAsset: AudioAsset,
    val localLicense: LocalLicense?,
)
