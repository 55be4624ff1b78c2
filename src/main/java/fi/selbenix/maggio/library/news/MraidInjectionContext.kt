package fi.selbenix.maggio.library.news

import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single

/*
 * The client context appended to a page's mraid.js: `richie.injectedClientContext = {...}` with
 * the local-news areas the user picked ("richie_local_news_ids"), the article's analytics data
 * ("article", for article pages) and the context registered under the page's injection key
 * (InjectionContextProvider; its keys win).
 */

/** The context script of an article page. */
fun generateMraidInjectionContext(article: NewsArticleFeedArticle, injectionContextGuid: String): String =
    injectionContextScript(
        Provider.static.localNewsFeedIdListManager.ids,
        mapOf("article" to article.rawValues.orEmpty()),
        injectionContextGuid,
    )

/** The context script of a page that is not an article; the local-news settings are read on subscription. */
fun generateMraidInjectionContext(injectionContextGuid: String): Single<String> =
    Single.fromCallable {
        injectionContextScript(Provider.static.localNewsFeedIdListManager.ids, emptyMap(), injectionContextGuid)
    }

private fun injectionContextScript(
    localNewsIds: Array<String>,
    values: Map<String, Any>,
    injectionContextGuid: String,
): String {
    val context = values.toMutableMap()
    context["richie_local_news_ids"] = localNewsIds
    InjectionContextProvider.contexts[injectionContextGuid]?.context?.let { context.putAll(it) }
    return "richie.injectedClientContext = ${AnalyticsJsonWrapper(context)}"
}
