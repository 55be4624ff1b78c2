/*
 * Captures binding, fragment and metadata so that an Optional delivered later is bound by
 * BookDetailsFragment.bindOptional with all three.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBinding
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional

class BookDetailsFragmentOptionalBinder(
    @JvmField val binding: BooklibraryuiFragmentBookDetailsBinding,
    @JvmField val fragment: BookDetailsFragment,
    @JvmField val metadata: Metadata
) : (Optional<*>) -> Any? {
    override fun invoke(optional: Optional<*>): Any? {
        // The helper takes fragment, metadata, binding, then the Optional, not the constructor
        // order.
        return BookDetailsFragment.bindOptional(fragment, metadata, binding, optional)
    }
}
