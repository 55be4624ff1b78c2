/*
 * Id 0 casts target to an Array of TabConfiguration and value to String for tabsLambda9. Any other
 * id casts them to BookLibraryEntry and BookEventLogger for lambda240v. A wrong type throws
 * ClassCastException.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.maggio.library.model.TabConfiguration

// Shared lambda class; id selects which body runs.
class StandaloneAppLambda9(private val id: Int, private val target: Any) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (id) {
            0 -> StandaloneApp.tabsLambda9(target as Array<TabConfiguration>, value as String)
            else -> EditionsEventLogger.lambda240v(target as BookLibraryEntry, value as BookEventLogger)
        }
    }
}
