/*
 * Captures metadata, a BookActionsMenuController and an activity, then forwards them with an
 * Optional and a BookLibrary to BookDetailsFragment.buildActionsData when invoked as a
 * two-argument function.
 */
package fi.selbenix.booklibraryui.fragments

import androidx.fragment.app.FragmentActivity

import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Optional

class BookDetailsFragmentActionsDataBuilder(
    @JvmField val metadata: Metadata,
    @JvmField val controller: BookActionsMenuController,
    @JvmField val activity: FragmentActivity
) : (Optional<*>, BookLibrary) -> Any? {
    override fun invoke(optional: Optional<*>, library: BookLibrary): Any? {
        // The captured values come first and the call-time arguments last, so swapping the invoke
        // parameters would feed the wrong types to the helper.
        return BookDetailsFragment.buildActionsData(metadata, controller, activity, optional, library)
    }
}
