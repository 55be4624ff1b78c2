package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import fi.selbenix.common.Log

/**
 * Debug mode: on for debuggable builds, or when the stored debug-mode preference is set (a
 * developer setting that survives restarts). Debug mode logs everything.
 */
object DebugMode {
    const val PREFERENCE_KEY = "fi.selbenix.maggio.library.DebugMode.ENABLED"

    @Volatile
    var isEnabled: Boolean = false
        private set

    @JvmStatic
    fun setDebugModeIfNeeded(context: Context, preferences: SharedPreferences) {
        val isDebuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        isEnabled = isDebuggable || preferences.getBoolean(PREFERENCE_KEY, false)
        if (isEnabled) {
            Log.level = android.util.Log.VERBOSE
        }
    }
}
