package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.books.PositionMarker
import fi.selbenix.booklibraryui.epub3.Epub3Locator
import fi.selbenix.common.Guid

/**
 * A listener of [BookPositions] for one or more items: [onUpdate] is called on the main thread
 * when the position of an item may have changed, with the item's guid and, when [readsPositions]
 * is set, its last EPUB marker, audio position and EPUB3 locator (else those are null, and the
 * listener reads what it needs itself).
 */
class PositionUpdate(
    val readsPositions: Boolean,
    private val onUpdate: (guid: Guid, marker: PositionMarker?, position: Position?, locator: Epub3Locator?) -> Unit,
) {
    fun onPositionChanged(guid: Guid, marker: PositionMarker?, position: Position?, locator: Epub3Locator?) {
        onUpdate(guid, marker, position, locator)
    }
}
