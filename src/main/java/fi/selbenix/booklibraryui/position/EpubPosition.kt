package fi.selbenix.booklibraryui.position

/**
 * A reading position in an EPUB, as the serialized position marker.
 */
data class EpubPosition(
    val data: String
)
