/*
 * Defines the two row kinds of the podcast list, a header and an episode. Each one carries a Type
 * tag, filled in by a default value, so code can branch on the tag rather than on the class.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import java.net.URL

sealed class PodcastViewModelItem {
    enum class PlayerState {
        PLAYING,
        PAUSED,
        NONE
    }

    enum class Type {
        HEADER,
        EPISODE
    }

    abstract val type: Type

    data class Header(
        val title: String,
        val description: String?,
        val htmlDescription: String?,
        val coverUrl: URL?,
        override val type: Type = Type.HEADER
    ) : PodcastViewModelItem() {
        /**
         * True when either description has non-blank text; null, empty and whitespace-only values
         * all count as absent.
         */
        val hasDescription
            get() = !description.isNullOrBlank() || !htmlDescription.isNullOrBlank()
    }

    /**
     * The index is the episode's place in the full series, not its place in this list. The
     * startPosition already carries that same index.
     */
    data class Episode(
        val title: String,
        val description: String?,
        val coverInfo: CoverInfo?,
        val guid: Guid,
        val seriesGuid: Guid,
        val playerState: PlayerState,
        val index: Int,
        val isCompleted: Boolean,
        val episode: Metadata,
        val startPosition: Position,
        override val type: Type = Type.EPISODE
    ) : PodcastViewModelItem()
}
