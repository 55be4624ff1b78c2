package fi.selbenix.booklibraryui.position

/**
 * The server's answer to a positions read: the latest position of each content on each device.
 */
data class ContentPositions(
    val positions: List<ContentPosition>
)
