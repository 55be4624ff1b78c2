/*
 * Builds the rows of a podcast screen: one header row from the podcast's own fields, then one row
 * for each episode that the album playback settings let through. Stored positions for every
 * episode are fetched in a single suspend call before the loop and then looked up by guid. Each
 * episode row combines several sources: a player state from the audiobook player's current entry,
 * completion from the read-books store, a cover from the shared provider and a start position
 * pinned to the episode's index.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.feed.Podcast
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.settings.AlbumPlaybackSettings
import fi.selbenix.booklibraryui.settings.SettingsFilter
import fi.selbenix.common.Guid

data class PodcastViewModel(
    val items: List<PodcastViewModelItem>
) {
    companion object {
        @OptIn(ExperimentalStdlibApi::class)
        suspend fun from(
            podcast: Podcast,
            audiobookPlayer: AudiobookPlayer?,
            readBooksListStore: ReadBooksListStore?,
            getAllPositions: suspend (List<Guid>) -> Map<Guid, Position>,
            settings: AlbumPlaybackSettings,
            isDownloaded: (Guid) -> Boolean,
        ): PodcastViewModel {
            // The header is always the first item; the episodes the settings show follow it.
            val items = buildList {
                add(
                    PodcastViewModelItem.Header(
                        title = podcast.title,
                        description = podcast.description,
                        htmlDescription = podcast.htmlDescription,
                        coverUrl = podcast.coverUrl
                    )
                )
                // When no cover provider is available, this is null and every episode row gets a
                // null coverInfo.
                val coverInfoProvider =
                    Provider.coverInfoProvider.get()
                // Positions are requested for all episodes, not only the shown ones. A null
                // episode list becomes empty, so the result is just the header.
                val guids = podcast.episodes.orEmpty().map { it.guid }
                val positions = getAllPositions(guids)
                // The series' settings choose the episodes shown and their order; an episode keeps
                // its index in the series, which its start position points at.
                val episodes = podcast.episodes.orEmpty()
                // The filter reads completion from the read-books store and the download state
                // through the given callback, both keyed by episode guid.
                val shown = settings.applySettings(episodes, SettingsFilter(readBooksListStore, { it.guid }, { isDownloaded(it.guid) }))
                shown.forEach { episode ->
                    val index = episodes.indexOf(episode)
                    // Without a stored position, the episode starts at its beginning; for example,
                    // the episode at index 3 gets Position(3, 0L, 0.0).
                    add(
                        PodcastViewModelItem.Episode(
                            title = episode.title,
                            description = episode.description,
                            coverInfo = coverInfoProvider?.coverInfoForMetadata(episode),
                            guid = episode.guid,
                            seriesGuid = podcast.guid,
                            playerState = if (audiobookPlayer?.currentTocEntry?.guid == episode.guid) {
                                // A null player makes the comparison above false, so here the
                                // player is non-null and is smart-cast.
                                if (audiobookPlayer.isPlaying) {
                                    PodcastViewModelItem.PlayerState.PLAYING
                                } else {
                                    PodcastViewModelItem.PlayerState.PAUSED
                                }
                            } else {
                                PodcastViewModelItem.PlayerState.NONE
                            },
                            index = index,
                            isCompleted = readBooksListStore?.isCompleted(episode.guid) ?: false,
                            episode = episode,
                            startPosition = positions[episode.guid]?.copy(index = index) ?: Position(
                                index, 0L, 0.0
                            ),
                        )
                    )
                }
            }
            // The header is always at position 0, so episode rows start at position 1.
            return PodcastViewModel(items = items)
        }
    }
}
