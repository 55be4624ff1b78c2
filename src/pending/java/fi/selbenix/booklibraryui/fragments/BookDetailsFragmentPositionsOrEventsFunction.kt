package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.common.Guid

// classId 0 handles book positions for a guid; any other id reports a boolean result to the reading list event store.
class BookDetailsFragmentPositionsOrEventsFunction(
    @JvmField val first: Any?,
    @JvmField val classId: Int,
    @JvmField val second: Any?
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The meanings of first and second change with classId: guid and fragment for 0, event
        // store and list otherwise.
        when (classId) {
            0 -> {
                val fragment = second as BookDetailsFragment
                val positions = value as BookPositions
                return BookDetailsFragment.onEpisodePositions(first as Guid, fragment, positions)
            }
            else -> {
                // The value is unboxed here, so a null throws instead of reaching the event store.
                val booleanValue = value as Boolean
                return ReadingListEventStore.onEventsStored(first as ReadingListEventStore,
                    second as List<*>, booleanValue)
            }
        }
    }
}
