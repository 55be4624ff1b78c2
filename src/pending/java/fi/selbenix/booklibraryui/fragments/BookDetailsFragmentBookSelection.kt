/*
 * Captures the fragment and forwards each selected Guid to BookDetailsFragment.onBookSelected.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Guid

class BookDetailsFragmentBookSelection(@JvmField val fragment: BookDetailsFragment) : (Guid) -> Any? {
    override fun invoke(guid: Guid): Any? {
        return BookDetailsFragment.onBookSelected(fragment, guid)
    }
}
