/*
 * Has three bodies, not two. Id 0 uses a TabConfiguration array and a String, id 1 uses a function
 * target and an Optional value, and every other id uses a BookLibraryLoader and a Unit value.
 * Casts throw ClassCastException on mismatch.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.library.BookLibraryLoader
import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.model.TabConfiguration

// Shared lambda class; id selects which body runs.
class StandaloneAppLambda8(private val id: Int, private val target: Any) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (id) {
            0 -> StandaloneApp.tabsLambda8(target as Array<TabConfiguration>, value as String)
            1 -> EditionsEventLogger.lambdaRBL2(target as (Any?) -> Any?, value as Optional<*>)
            else -> BookLibraryLoader.lambdaWJfr(target as BookLibraryLoader, value as Unit)
        }
    }
}
