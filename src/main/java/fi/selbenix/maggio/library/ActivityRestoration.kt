package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import fi.selbenix.maggio.library.ui.LaunchActivity

/** Starts the launch screen as a fresh task, replacing the app's activities (a relaunch). */
fun startLaunchActivity(context: Context) {
    val intent = Intent(context, LaunchActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
}

/**
 * An activity the system restores into a new process (it has saved state, but no app instance
 * exists yet) is closed and the app goes through the launch screen, which waits for the config.
 */
fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    if (savedInstanceState != null && Provider.async == null) {
        startLaunchActivity(activity)
        activity.finish()
    }
}
