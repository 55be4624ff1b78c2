package fi.selbenix.booklibraryui

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.Guid
import java.util.Date

/**
 * When each item (book, podcast episode or playlist) was last opened, kept in shared preferences;
 * the library lists the most recently opened items first.
 */
class LastAccessedStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** When the item was last opened, or null if never. */
    fun lastAccessDate(guid: Guid): Date? =
        preferences.getLong(guid.toString(), -1L).takeIf { it >= 0 }?.let { Date(it) }

    /** Records that the items were opened now. */
    fun setLastAccessDate(guids: List<Guid>, date: Date = Date()) {
        preferences.edit {
            guids.forEach { putLong(it.toString(), date.time) }
        }
    }

    /** Forgets every access date (for example on sign-out). */
    fun clear() {
        preferences.edit { clear() }
    }

    private companion object {
        const val PREFERENCES_NAME = "booklibraryui_last_accessed"
    }
}
