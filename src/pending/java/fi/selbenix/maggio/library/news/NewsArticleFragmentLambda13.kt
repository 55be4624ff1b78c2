/*
 * Forwards each argument, cast to a Set, to the fragment's onSetChanged.
 */
package fi.selbenix.maggio.library.news

class NewsArticleFragmentLambda13(
    private val target: NewsArticleFragment,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return target.onSetChanged(p1 as Set<*>)
    }
}
