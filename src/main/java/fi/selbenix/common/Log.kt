/*
 * Writes log lines to android.util.Log at five priorities. Each priority has overloads for plain
 * text, printf-style formats, lazy LogMessage lambdas and throwables, and every one of them goes
 * through one write step. That step drops anything below level before it builds any text, and it
 * takes the tag from the first class on the stack outside this logger.
 */
package fi.selbenix.common

import java.util.Locale

/**
 * The app's logger. Messages go to android.util.Log under the calling class's name; those below
 * [level] are dropped, and a [LogMessage] is only built when its level is written.
 */
object Log {
    /**
     * Its message() is called only when the priority passes the level check, so costly text is
     * built only when it is actually written.
     */
    fun interface LogMessage {
        fun message(): String
    }

    /** Lowest android.util.Log priority that is written (the app sets it from its log-level resource). */
    @JvmStatic
    var level: Int = android.util.Log.INFO

    /**
     * The format overloads wrap their formatting in a LogMessage, so String.format does not run
     * for a dropped line. The throwable-only overloads use the throwable's toString as the
     * message, which is "null" when it is null.
     */
    @JvmStatic fun verbose(message: String) = write(android.util.Log.VERBOSE, message, null)
    @JvmStatic fun verbose(format: String, vararg args: Any?) = write(android.util.Log.VERBOSE, { formatted(format, args) }, null)
    @JvmStatic fun verbose(message: LogMessage) = write(android.util.Log.VERBOSE, message, null)
    @JvmStatic fun verbose(throwable: Throwable?) = write(android.util.Log.VERBOSE, throwable.toString(), throwable)
    @JvmStatic fun verbose(message: String, throwable: Throwable?) = write(android.util.Log.VERBOSE, message, throwable)

    @JvmStatic fun debug(message: String) = write(android.util.Log.DEBUG, message, null)
    @JvmStatic fun debug(format: String, vararg args: Any?) = write(android.util.Log.DEBUG, { formatted(format, args) }, null)
    @JvmStatic fun debug(message: LogMessage) = write(android.util.Log.DEBUG, message, null)
    @JvmStatic fun debug(throwable: Throwable?) = write(android.util.Log.DEBUG, throwable.toString(), throwable)
    @JvmStatic fun debug(message: String, throwable: Throwable?) = write(android.util.Log.DEBUG, message, throwable)

    @JvmStatic fun info(message: String) = write(android.util.Log.INFO, message, null)
    @JvmStatic fun info(format: String, vararg args: Any?) = write(android.util.Log.INFO, { formatted(format, args) }, null)
    @JvmStatic fun info(message: LogMessage) = write(android.util.Log.INFO, message, null)
    @JvmStatic fun info(throwable: Throwable?) = write(android.util.Log.INFO, throwable.toString(), throwable)
    @JvmStatic fun info(message: String, throwable: Throwable?) = write(android.util.Log.INFO, message, throwable)

    @JvmStatic fun warn(message: String) = write(android.util.Log.WARN, message, null)
    @JvmStatic fun warn(format: String, vararg args: Any?) = write(android.util.Log.WARN, { formatted(format, args) }, null)
    @JvmStatic fun warn(message: LogMessage) = write(android.util.Log.WARN, message, null)
    @JvmStatic fun warn(throwable: Throwable?) = write(android.util.Log.WARN, throwable.toString(), throwable)
    @JvmStatic fun warn(message: String, throwable: Throwable?) = write(android.util.Log.WARN, message, throwable)

    @JvmStatic fun error(message: String) = write(android.util.Log.ERROR, message, null)
    @JvmStatic fun error(format: String, vararg args: Any?) = write(android.util.Log.ERROR, { formatted(format, args) }, null)
    @JvmStatic fun error(message: LogMessage) = write(android.util.Log.ERROR, message, null)
    @JvmStatic fun error(throwable: Throwable?) = write(android.util.Log.ERROR, throwable.toString(), throwable)
    @JvmStatic fun error(message: String, throwable: Throwable?) = write(android.util.Log.ERROR, message, throwable)

    /**
     * Locale.US keeps numbers and decimals formatted the same whatever the device language is.
     */
    private fun formatted(format: String, args: Array<out Any?>): String = String.format(Locale.US, format, *args)

    private fun write(priority: Int, message: String, throwable: Throwable?) =
        write(priority, LogMessage { message }, throwable)

    /**
     * With level at INFO (4), a debug call (3) returns here before message() is evaluated, while
     * warn (5) is written.
     */
    private fun write(priority: Int, message: LogMessage, throwable: Throwable?) {
        if (priority < level) return
        // The stack trace is added only when there is a throwable, after a newline under the
        // message.
        val text = if (throwable != null) message.message() + "\n" + android.util.Log.getStackTraceString(throwable) else message.message()
        android.util.Log.println(priority, callerTag(), text)
    }

    /** The simple name of the first class on the stack outside this logger. */
    private fun callerTag(): String {
        // A fresh Throwable captures the current stack, and frames whose class name starts with
        // this logger's name are skipped, which includes its nested and lambda classes.
        val caller = Throwable().stackTrace.firstOrNull { !it.className.startsWith(Log::class.java.name) }
        // For example, "fi.selbenix.foo.BookLoader$load$1" becomes "BookLoader". The tag is cut to
        // 23 characters, and "Log" is used when no caller frame is found.
        return caller?.className?.substringAfterLast('.')?.substringBefore('$')?.take(23) ?: "Log"
    }
}
