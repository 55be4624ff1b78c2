/*
 * Keeps one Metadata and passes it, with each BookPositions value it receives, to
 * BookDetailsFragment.positionsForMetadata.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.metadata.Metadata

class BookDetailsFragmentMetadataPositions(@JvmField val metadata: Metadata) : (BookPositions) -> Any? {
    override fun invoke(positions: BookPositions): Any? {
        return BookDetailsFragment.positionsForMetadata(metadata, positions)
    }
}
