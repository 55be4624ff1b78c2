package fi.selbenix.booklibraryui.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger

/**
 * A logger that hands each event to the host's [BooksAnalyticsEventListener].
 */
class BooksAnalyticsEventForwarder(
    private val listener: BooksAnalyticsEventListener
) : LibraryEventLogger {
    override fun onEvent(event: Event) {
        listener.onEvent(event)
    }
}
