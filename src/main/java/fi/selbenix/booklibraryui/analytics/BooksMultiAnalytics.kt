/*
 * Passes each logger call on to every logger in the set, in the set's iteration order. A logger
 * that throws stops that call from reaching the loggers after it. Because it is a Set, loggers
 * that are equal to one another are held, and called, only once.
 */
package fi.selbenix.booklibraryui.analytics

import android.content.Context
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger

/**
 * The books library's event logger: passes every call on to each of [loggers].
 */
class BooksMultiAnalytics(
    private val loggers: Set<LibraryEventLogger>
) : LibraryEventLogger {
    override fun onCreate(context: Context) = loggers.forEach { it.onCreate(context) }

    override fun onEvent(event: Event) = loggers.forEach { it.onEvent(event) }

    override fun startSession() = loggers.forEach { it.startSession() }

    override fun resumeSession() = loggers.forEach { it.resumeSession() }

    override fun endSession() = loggers.forEach { it.endSession() }

    override fun setSignedIn(isSignedIn: Boolean) = loggers.forEach { it.setSignedIn(isSignedIn) }

    override fun addExternalAttributes(attributes: Map<String, Any>) =
        loggers.forEach { it.addExternalAttributes(attributes) }

    override fun removeExternalAttribute(externalAttribute: String) =
        loggers.forEach { it.removeExternalAttribute(externalAttribute) }
}
