package fi.selbenix.booklibraryui.position

import fi.selbenix.booklibraryui.books.PositionMarker

/**
 * A reading position in an EPUB, as the serialized position marker.
 */
data class EpubPosition(
    val data: String
) {
    companion object {
        fun fromPositionMarker(marker: PositionMarker): EpubPosition = EpubPosition(marker.serialized)
    }
}
