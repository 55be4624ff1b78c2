/*
 * Holds the entries offered when adding to a playlist, along with a NONE or WAITING state. Each
 * entry is either an existing playlist with a guid, cover info and title, or a new-playlist entry
 * with only a title, and the companion create passes its inputs straight on to createViewModel.
 */
package fi.selbenix.booklibraryui.viewmodel

import android.content.Context
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Guid

data class AddToPlaylistViewModel(
    val items: List<Item>,
    val state: State,
) {
    enum class State {
        NONE,
        WAITING,
    }

    /**
     * Both subtypes expose title through the abstract property, so a list can show every title
     * without checking which subtype each entry is.
     */
    sealed class Item {
        abstract val title: String

        data class ExistingPlaylist(
            val guid: Guid,
            val coverInfo: CoverInfo,
            override val title: String,
        ) : Item()

        data class NewPlaylist(
            override val title: String,
        ) : Item()
    }

    companion object {
        fun create(
            context: Context,
            playlists: List<PlaylistResponse>,
            coverInfoProvider: CoverInfoProvider,
            state: State,
        ): AddToPlaylistViewModel =
            createViewModel(context, playlists, coverInfoProvider, state)
    }
}
