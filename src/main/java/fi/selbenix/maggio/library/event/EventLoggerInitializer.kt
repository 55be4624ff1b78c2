package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger

/**
 * Makes a logger of the class a resource names: its (Context) constructor when it has one, else its
 * no-argument constructor, then onCreate. Null when the class is no LibraryEventLogger.
 */
internal fun initializeEventLogger(context: Context, loggerClass: Class<*>): LibraryEventLogger? {
    if (!LibraryEventLogger::class.java.isAssignableFrom(loggerClass)) {
        Log.error { "${loggerClass.name} is not a LibraryEventLogger" }
        return null
    }
    val logger = loggerClass.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Context::class.java)) }
        ?.newInstance(context)
        ?: loggerClass.getConstructor().newInstance()
    return (logger as LibraryEventLogger).also { it.onCreate(context) }
}
