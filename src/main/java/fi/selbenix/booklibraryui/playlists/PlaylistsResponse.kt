package fi.selbenix.booklibraryui.playlists

/** All playlists of the user (JSON `{"playlists": [...]}`). */
data class PlaylistsResponse(
    val playlists: List<PlaylistResponse> = emptyList(),
)
