/*
 * Adapts a function to an rxjava Function, choosing by classId: 0 casts the target's result to
 * NewsArticleFeedArticle; any other value passes target and input to mapValue.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.rxjava.functions.Function

class NewsArticleFragmentArticlesLambda4(
    private val target: (Any?) -> Any?,
    private val classId: Int,
) : Function<Any?, Any?> {
    override fun apply(p1: Any?): Any? {
        return when (classId) {
            // A null or other result fails this cast and throws.
            0 -> target(p1) as NewsArticleFeedArticle
            else -> ProviderActivityLifecycleCurrentValueWrapper.mapValue(target, p1)
        }
    }
}
