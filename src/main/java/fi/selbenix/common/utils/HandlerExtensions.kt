package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper

import fi.selbenix.common.Log

/** Executes the specified [block] on this handler's thread after [delayMillis].
 */
public fun Handler.postDelayed(delayMillis: Long, block: () -> Unit) {
    this.postDelayed({ block() }, delayMillis)
}

/**
 * Posts on the calling thread's looper. On a thread without one, the block is dropped and only a
 * warning is logged.
 */
public fun postDelayed(delay: Long, block: () -> Unit) {
    val looper = Looper.myLooper()
    if (looper != null) {
        Handler(looper).postDelayed(delay, block)
    } else {
        Log.warn { "No looper available" }
    }
}

/** Executes the specified [block] on this handler's thread at the exact [uptimeMillis], tagged with [token].
 */
public fun Handler.postAtTime(uptimeMillis: Long, token: Any, block: () -> Unit) {
    // The token lets the caller cancel this post through the handler later.
    this.postAtTime({ block() }, token, uptimeMillis)
}
