/*
 * Captures the fragment and forwards each related-book Guid to
 * BookDetailsFragment.onRelatedBookSelected.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Guid

class BookDetailsFragmentRelatedBookSelection(@JvmField val fragment: BookDetailsFragment) : (Guid) -> Any? {
    override fun invoke(guid: Guid): Any? {
        return BookDetailsFragment.onRelatedBookSelected(fragment, guid)
    }
}
