/*
 * Holds a binding, fragment and metadata so that a Tuple4 delivered later can be passed, together
 * with them, to BookDetailsFragment.updateActionBar as one function call.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBinding
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.utils.Tuple4

class BookDetailsFragmentActionBarUpdater(
    @JvmField val binding: BooklibraryuiFragmentBookDetailsBinding,
    @JvmField val fragment: BookDetailsFragment,
    @JvmField val metadata: Metadata
) : (Tuple4<*, *, *, *>) -> Any? {
    override fun invoke(tuple: Tuple4<*, *, *, *>): Any? {
        // The static helper takes fragment first and binding second, which differs from the
        // constructor order; the tuple's element types are not checked here.
        return BookDetailsFragment.updateActionBar(fragment, binding, metadata, tuple)
    }
}
