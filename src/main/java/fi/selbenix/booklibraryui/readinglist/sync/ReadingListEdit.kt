package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.common.Guid
import java.util.Date

/** One change to the reading list: the item was added to it or removed from it at [date]. */
data class ReadingListEdit(
    val contentGuid: Guid,
    val newState: NewState,
    val date: Date,
) {
    /** Written as "added" / "removed" (see [NewStateParser]). */
    enum class NewState(val jsonValue: String) {
        ADDED("added"),
        REMOVED("removed"),
    }
}
