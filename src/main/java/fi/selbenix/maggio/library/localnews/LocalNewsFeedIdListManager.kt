package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONException

/**
 * The local-news areas the user picked (tab identifiers, in the user's order), kept in
 * [preferences] so they survive restarts.
 */
class LocalNewsFeedIdListManager(private val preferences: SharedPreferences) {

    var ids: Array<String>
        get() {
            val stored = preferences.getString(KEY_IDS, null) ?: return emptyArray()
            return try {
                val array = JSONArray(stored)
                Array(array.length()) { array.getString(it) }
            } catch (e: JSONException) {
                emptyArray()
            }
        }
        set(value) {
            preferences.edit { putString(KEY_IDS, JSONArray(value.toList()).toString()) }
        }

    private companion object {
        const val KEY_IDS = "local_news_feed_ids"
    }
}
