/*
 * Keeps the reading list's book GUIDs in private shared preferences and the latest list in memory.
 * Construction rebuilds a list from the stored strings. Each update writes the new set before
 * replacing the in-memory list.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListItem
import fi.selbenix.common.Guid

import java.util.Date

class DefaultReadingListHost(
    context: Context
) : ReadingListHost {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private var readingList: ReadingList? = null

    init {
        // Strings for which Guid.newGuid returns null are dropped. With nothing stored, the empty
        // default gives an empty list. Every item gets the same load-time timestamp, since no
        // timestamps are stored.
        preferences.getStringSet(KEY_READING_LIST_GUIDS, emptySet())
            ?.mapNotNull { Guid.newGuid(it) }
            ?.let { bookGuids ->
                val timestamp = Date()
                readingList =
                    ReadingList(bookGuids.map { ReadingListItem(it, timestamp) })
            }
    }

    override fun emptyListPlaceholder(): ReadingListHost.EmptyListPlaceholderStrings? = null

    override fun onEmptyListPlaceholderButtonClicked() = Unit

    override fun onDidUpdateReadingList(list: ReadingList, oldReadingList: ReadingList?) {
        preferences.edit {
            val bookGuidStrings =
                list.bookGuids.map { it.toString() }.toSet()
            putStringSet(
                KEY_READING_LIST_GUIDS,
                bookGuidStrings
            )

        }

        this.readingList = list
    }

    override fun readingList(): ReadingList? {
        return readingList
    }


    companion object {
        private const val PREFERENCES_NAME = "prefs_reading_list"
        private const val KEY_READING_LIST_GUIDS = "reading_list_guids"
    }
}
