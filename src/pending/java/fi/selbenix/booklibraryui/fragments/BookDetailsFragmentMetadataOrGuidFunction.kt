package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener
import fi.selbenix.common.Guid

// classId 0 passes loaded metadata to the fragment; any other id passes a guid to the completion listener.
class BookDetailsFragmentMetadataOrGuidFunction(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // Only classId 0 reaches the fragment. Every other value, not just 1, goes to the
        // completion listener through a Guid cast.
        when (classId) {
            0 -> return BookDetailsFragment.onMetadataLoaded(captured as BookDetailsFragment, value as Metadata)
            else -> return BookCompletionListener.onBookCompleted(captured as BookCompletionListener, value as Guid)
        }
    }
}
