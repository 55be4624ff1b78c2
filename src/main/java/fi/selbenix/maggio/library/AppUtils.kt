/*
 * Restarts the app process, and uses an identifier saved in preferences to decide whether a forced
 * restart is due. restartAppIfIdentifierHasChanged saves the new identifier first and calls
 * restartApp only when the saved value changed.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.edit
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.utils.AndroidVersionUtils

object AppUtils {

    private const val KEY_FORCE_FOREGROUND_RESTART_ID = "force_foreground_restart_id"

    fun restartApp(context: Context) {
        val packageName = context.packageName
        val intentList = context.packageManager.getLaunchIntentForPackage(packageName)?.let {
            arrayOf(it)
        } ?: error("Unable to determine default activity for $packageName. Does an activity specify the DEFAULT category in its intent filter?")
        intentList[0].apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The extras use literal string keys, which must match what ProcessPhoenix reads to find
        // the intents to relaunch and the process to end.
        val pendingIntent = Intent(context, ProcessPhoenix::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putParcelableArrayListExtra("phoenix_restart_intents", ArrayList(listOf(*intentList)))
            putExtra("phoenix_main_process_pid", Process.myPid())
        }
        context.startActivity(pendingIntent)
    }

    /**
     * Restarts the app if the given identifier differs from the one saved earlier.
     */
    fun restartAppIfIdentifierHasChanged(context: Context, restartId: String?) {
        if (saveForceForegroundRestartIdentifier(context, restartId)) {
            restartApp(context)
        }
    }

    fun saveForceForegroundRestartIdentifier(context: Context, restartId: String?): Boolean {
        val preferences = AndroidVersionUtils.legacyPreferences(context)
        val existingId = preferences.getString(KEY_FORCE_FOREGROUND_RESTART_ID, null)
        if (restartId.isNullOrBlank()) {
            // A null or blank id clears the saved one and reports no change, so afterwards the
            // next non-blank id, even the earlier one, triggers a restart.
            return preferences.edit { remove(KEY_FORCE_FOREGROUND_RESTART_ID) }.let { false }
        } else if (restartId != existingId) {
            // Written with commit rather than apply so the value is on disk before the restart
            // that follows.
            preferences.edit(commit = true) { putString(KEY_FORCE_FOREGROUND_RESTART_ID, restartId) }
            return true
        }
        // With "a" saved, passing "b" saves it and returns true; passing "b" again returns false.
        return false
    }
}
