package fi.selbenix.booklibraryui.playlists

import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.toAndroidUri
import java.net.URL

/**
 * The playlist endpoints under the playlists sync URL: the list (GET) and create (POST) at the URL
 * itself, one playlist (POST edit, DELETE) at `<url>/<guid>`.
 */
class UrlFactory(private var prefixUrl: URL) {
    val allPlaylistsUrl: URL get() = prefixUrl
    val createPlaylistUrl: URL get() = prefixUrl

    fun playlistUrl(guid: Guid): URL =
        URL(prefixUrl.toAndroidUri().buildUpon().appendPath(guid.toString()).build().toString())

    fun updatePrefixUrl(prefixUrl: URL) {
        this.prefixUrl = prefixUrl
    }
}
