package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncService
import fi.selbenix.common.Optional

// classId 0 passes a collection to the fragment; any other id passes an optional value to the sync service.
class BookDetailsFragmentCollectionOrSyncFunction(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The collection's element types are never checked, and the Optional's contents are also
        // unchecked before they reach the sync service.
        when (classId) {
            0 -> return BookDetailsFragment.onCollectionChanged(captured as BookDetailsFragment,
                value as Collection<*>)
            else -> return ReadingListSyncService.onSyncStateChanged(captured as ReadingListSyncService,
                value as Optional<*>)
        }
    }
}
