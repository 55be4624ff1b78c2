/*
 * Carries the two kinds of tap on a podcast episode row, as emitted by PodcastAdapter's listener
 * stream.
 */
package fi.selbenix.booklibraryui.adapters

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

sealed class PodcastListEvent {
    data class ItemClicked(val episodeGuid: Guid, val seriesGuid: Guid) : PodcastListEvent()
    data class ItemCoverClicked(val episode: Metadata, val startPosition: Position) : PodcastListEvent()
}
