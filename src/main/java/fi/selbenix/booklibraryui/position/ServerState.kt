package fi.selbenix.booklibraryui.position

/**
 * The positions last read from the server, with the ETag of that answer (null when unknown).
 */
data class ServerState(
    val contentPositions: ContentPositions,
    val etag: String?
)
