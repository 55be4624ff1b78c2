package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Guid
import java.net.URL

/**
 * One track of an audiobook, album or playlist as it is handed to Audiobook.createMetadata and
 * updateMetadata. Byte length and duration (seconds) come from the audio asset.
 */
data class ItemMetadata(
    val title: String?,
    val artist: String?,
    val guid: Guid?,
    val coverImageUrl: URL?,
    val audioAsset: AudioAsset
) {
    val byteLength: Long
        get() = audioAsset.byteLength

    val duration: Int
        get() = audioAsset.duration
}
