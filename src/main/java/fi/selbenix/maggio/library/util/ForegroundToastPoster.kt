package fi.selbenix.maggio.library.util

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Log

/**
 * Shows toasts from anywhere (any thread), but only while the app is in the foreground: a toast
 * that comes while the app is in the background is dropped, so it never shows over another app.
 */
class ForegroundToastPoster(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun post(text: String, duration: Int) {
        mainHandler.post {
            if (applicationLifecycle.isInForeground) {
                Toast.makeText(application, text, duration).show()
            } else {
                Log.debug { "App in background, toast dropped: $text" }
            }
        }
    }
}
