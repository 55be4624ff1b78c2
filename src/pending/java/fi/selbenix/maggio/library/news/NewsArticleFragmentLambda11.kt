/*
 * Dispatches on classId: 0 hands the input to the fragment's onArticleFeedArticle, and any other
 * value combines the target and input maps through CompositionViewModelProvider.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider

class NewsArticleFragmentLambda11(
    private val classId: Int,
    private val target: Any,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            // When classId is 0, the target must be a NewsArticleFragment or the cast throws.
            0 -> (target as NewsArticleFragment).onArticleFeedArticle(p1 as NewsArticleFeedArticle)
            else -> CompositionViewModelProvider.combineMaps(target as Map<*, *>, p1 as Map<*, *>)
        }
    }
}
