/*
 * Binds a fragment and a guid so that BookPositions received later are handed, with both, to
 * BookDetailsFragment.onAudiobookPositions.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid

class BookDetailsFragmentAudiobookPositions(
    @JvmField val fragment: BookDetailsFragment,
    @JvmField val guid: Guid
) : (BookPositions) -> Any? {
    override fun invoke(positions: BookPositions): Any? {
        // The helper expects guid before fragment, the reverse of the constructor order.
        return BookDetailsFragment.onAudiobookPositions(guid, fragment, positions)
    }
}
