/*
 * Sends category-open events to the library event logger taken from Provider, and does nothing
 * when that logger is absent.
 */
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.promise.ProviderSingleWrapper

object EventLoggingHelper {
    private val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> = Provider.eventLogger

    /**
     * The category is attached both as a single value and as a path list with one element.
     */
    fun didOpenCategory(category: String) {
        eventLogger.get { optional ->
            optional.value?.let {
                val event = Event.create("Did open book category")
                event.setAttribute("BookCategory", category)
                event.setAttribute("BookCategoryPath", listOf(category))
                it.onEvent(event)
            }
        }
    }
}
