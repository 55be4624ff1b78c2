package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.rxjava.Single

/**
 * The host's say before an item opens. The library passes the policy its own checks gave (access
 * check, network); the host answers with the policy to apply, e.g. after showing its paywall for
 * a denied item.
 */
interface BookOpening {
    fun onWillOpenBook(metadata: Metadata, bookType: BookType, policy: BookOpeningPolicy): Single<BookOpeningPolicy>

    fun onWillOpenPlaylist(playlist: PlaylistResponse, policy: BookOpeningPolicy): Single<BookOpeningPolicy>
}
