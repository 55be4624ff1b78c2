/*
 * Runs runtime checks of conditions and of which thread is current, and every failed check goes
 * through the one private fail step. A failure is always logged first and then handed to the
 * callback, if one is set, so the callback sees it even in builds where the error is then thrown.
 */
package fi.selbenix.common

import android.os.Looper

/**
 * Runtime checks. A failure is logged and passed to the callback set with [setAssertionCallback];
 * it throws only when [RAssert.hardAssertionsEnabled].
 */
object Assertions {
    fun interface AssertionCallback {
        fun onAssertionFailure(error: AssertionError)
    }

    @Volatile
    private var callback: AssertionCallback? = null

    @JvmStatic
    fun setAssertionCallback(callback: AssertionCallback?) {
        this.callback = callback
    }

    @JvmStatic
    fun assertTrue(condition: Boolean) {
        if (!condition) fail("Assertion failure!")
    }

    @JvmStatic
    fun assertMainThread() {
        // Looper.myLooper() is null on a thread without a looper, which differs from the main
        // looper, so such a thread also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) fail("Not on the main thread: ${Thread.currentThread().name}")
    }

    @JvmStatic
    fun assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) fail("On the main thread")
    }

    /**
     * The order is log, then callback, then throw, so a throwing build still reports the failure
     * before unwinding.
     */
    private fun fail(message: String) {
        val error = AssertionError(message)
        Log.error(error)
        callback?.onAssertionFailure(error)
        if (RAssert.hardAssertionsEnabled) throw error
    }
}
