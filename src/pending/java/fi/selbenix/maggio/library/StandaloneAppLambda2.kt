/*
 * Id 0 casts target to IntSize and value to String for intSizeLambda. Any other id casts them to
 * NewsFeedsUpdatesObserver and List. Wrong types throw ClassCastException.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver

// Shared lambda class; id selects which body runs.
class StandaloneAppLambda2(private val id: Int, private val target: Any) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (id) {
            0 -> StandaloneApp.intSizeLambda(target as IntSize, value as String)
            else -> NewsFeedsUpdatesObserver.lambdaDMhX(target as NewsFeedsUpdatesObserver, value as List<*>)
        }
    }
}
