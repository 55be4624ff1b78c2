package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener

// classId 0 handles an action bar click for the fragment; any other id hands a list to the completion listener.
class BookDetailsFragmentButtonClickOrListFunction(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // A captured object of the other branch's type throws ClassCastException. The list's
        // element types are never checked by this cast.
        when (classId) {
            0 -> return BookDetailsFragment.onActionBarButtonClick(captured as BookDetailsFragment,
                value as ActionBarProvider.ButtonClick)
            else -> return BookCompletionListener.onCompletedBooks(captured as BookCompletionListener,
                value as List<*>)
        }
    }
}
