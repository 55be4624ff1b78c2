package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.exceptions.UndeliverableException
import fi.selbenix.rxjava.plugins.RxJavaPlugins

object RxJavaUtils {
    /**
     * Errors that arrive after a subscriber is disposed (UndeliverableException) are logged;
     * any other error goes to the thread's uncaught-exception handler, as RxJava does by default.
     */
    @JvmStatic
    fun setUndeliverableExceptionHandler() {
        RxJavaPlugins.setErrorHandler { error ->
            if (error is UndeliverableException) {
                Log.warn("Undeliverable RxJava error", error.cause ?: error)
            } else {
                val thread = Thread.currentThread()
                thread.uncaughtExceptionHandler?.uncaughtException(thread, error)
            }
        }
    }
}
