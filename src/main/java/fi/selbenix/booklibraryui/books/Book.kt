package fi.selbenix.booklibraryui.books

import fi.selbenix.common.Guid

/**
 * An EPUB book open in the page-based reader, as the reader's UI events name it: its [guid] and the
 * reading position it is at ([positionMarker], null before the first page is laid out).
 */
class Book(
    val guid: Guid,
    var positionMarker: PositionMarker? = null,
) {
    override fun toString(): String = "Book(guid=$guid, positionMarker=$positionMarker)"
}
