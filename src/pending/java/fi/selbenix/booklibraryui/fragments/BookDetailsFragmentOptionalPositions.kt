/*
 * Stateless adapter passing each Optional straight to BookDetailsFragment.positionsForOptional.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Optional

class BookDetailsFragmentOptionalPositions : (Optional<*>) -> Any? {
    override fun invoke(optional: Optional<*>): Any? {
        return BookDetailsFragment.positionsForOptional(optional)
    }
}
