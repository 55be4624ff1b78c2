package fi.selbenix.ads

import android.content.Context
import android.content.SharedPreferences

/**
 * The ad service's store of string values by key, kept in the app's shared preferences file
 * named [name] (pages and the paywall meter keep their state there).
 */
class KeyValueStore(context: Context, name: String) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    /** Stores [value] under [key]; null removes the key. */
    fun setString(key: String, value: String?) {
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
