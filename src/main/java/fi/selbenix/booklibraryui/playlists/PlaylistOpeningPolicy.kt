package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.BookOpeningPolicy

/** How opening a playlist in the player went. */
sealed class PlaylistOpeningPolicy {
    /** The player was opened. */
    object Success : PlaylistOpeningPolicy()

    /** The playlist or its audiobook could not be found or played. */
    object OpeningFailure : PlaylistOpeningPolicy()

    /** The opening policy (network, access) denied the opening. */
    data class PolicyFailure(val policy: BookOpeningPolicy) : PlaylistOpeningPolicy()
}
