package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * What the player needs to know of the opened item: whether it is free to play as a whole
 * ([Full]), or, for a podcast series played as one item, per episode ([PerTrack]: positions and
 * access are then kept per track). Passed to the player activity as an intent extra.
 */
sealed class PlaybackMetadata : java.io.Serializable {
    data class Full(val isFreelyAvailable: Boolean) : PlaybackMetadata()

    data class PerTrack(
        val tracks: Map<Guid, Track>,
        /** The track guids in table-of-contents order. */
        val trackIds: List<Guid>,
    ) : PlaybackMetadata() {
        data class Track(val isFreelyAvailable: Boolean) : java.io.Serializable
    }

    companion object {
        fun from(metadata: Metadata): PlaybackMetadata = when (metadata) {
            is PodcastSeriesMetadata -> PerTrack(
                tracks = metadata.episodes.associate { it.guid to PerTrack.Track(it.isFreelyAvailable) },
                trackIds = metadata.episodes.map { it.guid },
            )
            else -> Full(metadata.isFreelyAvailable)
        }
    }
}
