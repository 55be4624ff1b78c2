/*
 * Holds a reading list given as items, book GUIDs or both, and on first read fills whichever side
 * is null from the other, keeping the result in its backing field.
 */
package fi.selbenix.booklibraryui.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid
import java.util.Date

data class ReadingList(

        private var _items: List<ReadingListItem>?,

        @SerializedName("bookGuids")
        private var _bookGuids: List<Guid>? = null
) {
        /**
         * @return book GUIDs of all the reading list items
         */
        val bookGuids: List<Guid>
                get() {
                        if (_bookGuids == null) {
                                // Derived only once: if both lists are null, an empty list is
                                // stored, so later reads return it without recomputing.
                                _bookGuids = _items?.map { it.guid } ?: listOf()
                        }
                        return _bookGuids!!
                }

        /**
         * @return [ReadingListItem]s of all the items in the reading list
         */
        val items: List<ReadingListItem>
                get() {
                        if (_items == null) {
                                val timestamp = Date()
                                // Every item built here shares the one timestamp taken at first
                                // access; for example, two GUIDs give two items with the same
                                // Date.
                                _items = _bookGuids?.map { guid -> ReadingListItem(guid, timestamp) } ?: listOf()
                        }
                        return _items!!
                }
}
