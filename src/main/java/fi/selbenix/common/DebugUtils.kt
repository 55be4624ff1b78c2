package fi.selbenix.common

object DebugUtils {
    /** Logs the current stack, leaving out its top [skippedFrames] frames (this call and its helpers). */
    @JvmStatic
    fun printStackTrace(skippedFrames: Int) {
        Log.debug {
            Throwable().stackTrace.drop(skippedFrames).joinToString(separator = "\n\tat ", prefix = "Stack trace:\n\tat ")
        }
    }
}
