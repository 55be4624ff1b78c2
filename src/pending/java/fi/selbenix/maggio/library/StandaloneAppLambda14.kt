/*
 * Target is held as Any and cast per branch. Id 0 needs a SavedArticlesService and a String for
 * savedArticlesLambda; any other id needs a CompositionListAdapter and a Metadata for lambdaINZT.
 * A mismatch throws ClassCastException.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.adapters.CompositionListAdapter
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

// Shared lambda class; id selects which body runs.
class StandaloneAppLambda14(private val id: Int, private val target: Any) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (id) {
            0 -> StandaloneApp.savedArticlesLambda(target as SavedArticlesService, value as String)
            else -> CompositionListAdapter.lambdaINZT(target as CompositionListAdapter, value as Metadata)
        }
    }
}
