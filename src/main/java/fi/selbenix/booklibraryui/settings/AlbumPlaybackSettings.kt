/*
 * Holds serializable per-album playback preferences and applies them to a track list, filtering by
 * episode visibility when a filter is given and then ordering.
 */
package fi.selbenix.booklibraryui.settings

import kotlinx.serialization.Serializable

@Serializable
data class AlbumPlaybackSettings(
    val playOrder: PlayOrder = PlayOrder.Normal,
    val episodeVisibility: EpisodeVisibility = EpisodeVisibility.All,
    val playNextEpisodeAutomatically: PlayNextEpisodeAutomatically = PlayNextEpisodeAutomatically.Enabled,
) {
    @Serializable
    enum class PlayOrder {
        Normal, Inverted;

        /**
         * Calling it twice restores the original order.
         */
        fun invert(): PlayOrder = when (this) {
            Normal -> Inverted
            Inverted -> Normal
        }
    }

    @Serializable
    enum class EpisodeVisibility {
        All, Unplayed, Played, Downloaded
    }

    @Serializable
    enum class PlayNextEpisodeAutomatically {
        Enabled, Disabled
    }

    fun <T> applySettings(list: List<T>, filter: SettingsFilter<T>?): List<T> {
        // A null filter skips visibility filtering, so only play order applies.
        val list = if (filter != null) {
            val readBooksListStore = filter.readBooksListStore
            list.filter { value ->
                val id = filter.trackGuid(value)
                when (episodeVisibility) {
                    EpisodeVisibility.All -> true
                    // With no store, no item counts as completed, so all are kept.
                    EpisodeVisibility.Unplayed -> readBooksListStore?.isCompleted(id) != true
                    // With no store, the elvis default also keeps every item.
                    EpisodeVisibility.Played -> readBooksListStore?.isCompleted(id) ?: true
                    EpisodeVisibility.Downloaded -> filter.isDownloaded(value)
                }
            }
        } else {
            list
        }
        return when (playOrder) {
            PlayOrder.Normal -> list
            // Filtering runs first; [a, b, c] becomes [c, b, a].
            PlayOrder.Inverted -> list.reversed()
        }
    }
}
