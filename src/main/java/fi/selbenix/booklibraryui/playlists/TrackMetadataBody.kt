package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid

/** Body of a track metadata request: `{"guids": [...]}`. */
data class TrackMetadataBody(
    val guids: List<Guid>,
)
