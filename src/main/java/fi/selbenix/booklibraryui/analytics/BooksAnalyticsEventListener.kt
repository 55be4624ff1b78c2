package fi.selbenix.booklibraryui.analytics

import fi.selbenix.common.analytics.Event

/**
 * The host's own analytics: receives every event the books library logs.
 */
interface BooksAnalyticsEventListener {
    fun onEvent(event: Event)
}
