package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper

/**
 * Runs one function on the main thread after a delay; scheduling again replaces the pending run,
 * and [cancel] drops it.
 */
class HandlerRunner(looper: Looper = Looper.getMainLooper()) {
    private val handler = Handler(looper)
    private var pending: Runnable? = null

    /** A zero or negative [delayMillis] runs [function] on the next main-loop turn. */
    fun schedule(delayMillis: Long, function: () -> Unit) {
        cancel()
        val runnable = Runnable {
            pending = null
            function()
        }
        pending = runnable
        handler.postDelayed(runnable, delayMillis.coerceAtLeast(0))
    }

    fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
    }

    val isScheduled: Boolean get() = pending != null
}
