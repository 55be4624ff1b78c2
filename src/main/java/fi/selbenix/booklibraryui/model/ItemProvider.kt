package fi.selbenix.booklibraryui.model

import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * Finds what a guid stands for in the user's library: its book library entry, else the user's
 * playlist of that guid (once the playlist store is set up; none when playlists are off).
 */
class ItemProvider internal constructor(
    private val bookLibrary: BookLibrary,
    private val playlistStore: ProviderSingleWrapper<Optional<PlaylistStore>>,
) {
    fun item(guid: Guid): Item? =
        bookLibrary.book(guid) ?: playlistStore.get()?.value?.playlist(guid)
}
