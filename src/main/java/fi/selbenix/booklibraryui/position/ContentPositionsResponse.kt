/*
 * Pairs content positions with a response string and a nullable etag.
 */
package fi.selbenix.booklibraryui.position

data class ContentPositionsResponse(
    val contentPositions: ContentPositions,
    val response: String,
    val etag: String?
)
