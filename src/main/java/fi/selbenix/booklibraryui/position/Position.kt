package fi.selbenix.booklibraryui.position

/**
 * A synced position; the field for the content's media type is set.
 */
data class Position(
    val audio: AudioPosition? = null,
    val epub: EpubPosition? = null,
    val epub3: Epub3Position? = null
)
