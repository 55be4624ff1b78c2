package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import java.net.URL

/**
 * An audiobook, album or playlist as the track store keeps it: its titles, kind, cover, the
 * download info version it came from and its tracks in order.
 */
data class Album(
    val guid: Guid,
    val title: String?,
    val artist: String?,
    val kind: Kind,
    val coverImageUrl: URL?,
    val archiveVersion: Int?,
    val trackGuids: List<Guid>,
)
