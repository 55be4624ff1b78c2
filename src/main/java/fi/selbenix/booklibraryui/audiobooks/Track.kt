package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.feed.AudioAsset
import fi.selbenix.common.Guid
import java.net.URL

/**
 * One audio file of an audiobook, album or playlist. [audiobookGuids] are the items that hold the
 * track (a track can be shared), [archiveVersion] the download info version it came from.
 */
data class Track(
    val guid: Guid,
    val title: String?,
    val artist: String?,
    val byteLength: Long,
    val duration: Int,
    val kind: Kind,
    val archiveVersion: Int?,
    val coverImageUrl: URL?,
    val audiobookGuids: Set<Guid>,
    val audioAsset: AudioAsset,
)
