/*
 * Stateless adapter that passes the newer-editions flag and a state Triple straight to
 * BookDetailsFragment.actionsMenuState.
 */
package fi.selbenix.booklibraryui.fragments

import kotlin.Triple

class BookDetailsFragmentActionsMenuState : (Boolean, Triple<*, *, *>) -> Any? {
    override fun invoke(areNewerEditionsAvailable: Boolean, state: Triple<*, *, *>): Any? {
        return BookDetailsFragment.actionsMenuState(areNewerEditionsAvailable, state)
    }
}
