/*
 * Every branch casts its inputs before forwarding. Id 0 needs target as an Array of
 * TabConfiguration and value as a String for tabsLambda10; any other id needs a String target and
 * a MergeCaller value. A mismatch throws ClassCastException.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.MergeCaller
import fi.selbenix.maggio.library.news.NewsFeedDownloader
import java.io.Serializable

// Shared lambda class; id selects which body runs.
class StandaloneAppLambda10(private val id: Int, private val target: Serializable) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (id) {
            0 -> StandaloneApp.tabsLambda10(target as Array<TabConfiguration>, value as String)
            else -> NewsFeedDownloader.mergeLambda(target as String, value as MergeCaller)
        }
    }
}
