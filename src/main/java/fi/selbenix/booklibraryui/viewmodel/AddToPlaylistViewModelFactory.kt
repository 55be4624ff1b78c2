package fi.selbenix.booklibraryui.viewmodel

import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.playlists.PlaylistResponse

/**
 * The "Add to playlist" rows: a row for a new playlist first, then the user's playlists in the
 * given order, each with its cover.
 */
internal fun createViewModel(
    context: Context,
    playlists: List<PlaylistResponse>,
    coverInfoProvider: CoverInfoProvider,
    state: AddToPlaylistViewModel.State,
): AddToPlaylistViewModel {
    val newPlaylist = AddToPlaylistViewModel.Item.NewPlaylist(
        title = context.getString(R.string.booklibraryui_add_to_playlist_new_playlist)
    )
    val existing = playlists.map { playlist ->
        AddToPlaylistViewModel.Item.ExistingPlaylist(
            guid = playlist.guid,
            coverInfo = coverInfoProvider.coverInfoForMetadata(playlist),
            title = playlist.title,
        )
    }
    return AddToPlaylistViewModel(listOf(newPlaylist) + existing, state)
}
