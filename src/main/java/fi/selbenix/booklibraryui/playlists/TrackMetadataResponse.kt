package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.feed.AudioItem

/** Reply of a track metadata request: `{"tracks": [...]}`. */
data class TrackMetadataResponse(
    val tracks: List<AudioItem> = emptyList(),
)
