package fi.selbenix.booklibraryui.feed

import fi.selbenix.common.Guid

/**
 * One track of an album in the content feed, with the guid of the album it belongs to.
 */
data class AlbumTrack(
    val track: AudioItem,
    val albumGuid: Guid
)
