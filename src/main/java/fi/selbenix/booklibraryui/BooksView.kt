package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.feed.PodcastIdentifier

/**
 * Basic views that Books implementation offers for host navigation.
 */
sealed interface BooksView {
    /**
     * Details views, can be navigated to from other [BooksView]'s.
     */
    sealed interface Detail : BooksView {
        /**
         * Navigate to a full-screen view of the episode.
         * @see PodcastSeries
         */
        data class PodcastEpisode(val id: PodcastIdentifier) : Detail
    }

    /**
     * Navigate to a view showing the podcast series episodes.
     */
    data class PodcastSeries(val id: PodcastIdentifier) : BooksView
}
