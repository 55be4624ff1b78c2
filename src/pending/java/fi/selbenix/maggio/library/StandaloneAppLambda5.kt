/*
 * Holds two captured values, receiver and target, plus the call's value. Id 0 passes them as
 * AppConfig, NewsFeedProviderFactory and URL to configLambda. Any other id passes SingleEmitter,
 * BookLibraryLoader and Boolean to lambda7GL. Each cast throws ClassCastException on a wrong type.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.library.BookLibraryLoader
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.rxjava.SingleEmitter
import java.net.URL

// Shared lambda class; id selects which body runs.
class StandaloneAppLambda5(private val receiver: Any, private val id: Int, private val target: Any) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (id) {
            0 -> StandaloneApp.configLambda(receiver as AppConfig, target as NewsFeedProviderFactory, value as URL)
            else -> BookLibraryLoader.lambda7GL(receiver as SingleEmitter, target as BookLibraryLoader, value as Boolean)
        }
    }
}
