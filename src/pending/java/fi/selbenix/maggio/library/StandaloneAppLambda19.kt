package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsFeedParser

// Shared lambda class; id selects which body runs.
class StandaloneAppLambda19(private val id: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (id) {
            // Nothing is captured; only value is cast, Map for 0, Byte otherwise.
            0 -> StandaloneApp.mapLambda(value as Map<*, *>)
            else -> NewsFeedParser.lambdaIZG5(value as Byte)
        }
    }
}
