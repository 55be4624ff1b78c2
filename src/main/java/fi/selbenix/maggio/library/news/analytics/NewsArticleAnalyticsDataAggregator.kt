package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.news.NewsArticlesTracker
import fi.selbenix.maggio.library.news.NewsNetworking
import java.util.UUID

/**
 * The analytics context of an article's page, which the article server gives its mraid.js: the
 * article's analytics data ("article": its description from the remote articles service, through
 * [newsNetworking]) and its section's ("section": the `analytics_data` of the tab whose feed holds
 * it), the article found by its id through [articlesTracker].
 */
class NewsArticleAnalyticsDataAggregator(
    private val articlesTracker: NewsArticlesTracker,
    private val newsNetworking: NewsNetworking?,
) {
    /** Null for an article that is not found; blocks while the description is fetched. */
    fun analyticsContextJson(articleUuid: UUID?): Map<String, Any>? {
        val found = articlesTracker.findArticle(articleUuid) ?: return null
        val context = mutableMapOf<String, Any>()
        newsNetworking?.fetchArticle(found.article)?.let { analyticsDataFromArticle(it) }?.let { context["article"] = it }
        analyticsSectionDataFromTabConfig(found.tabConfiguration)?.let { context["section"] = it }
        return context
    }

    companion object {
        /** The app's aggregator, set with the news feeds (null without them). */
        @Volatile
        var configuredInstance: NewsArticleAnalyticsDataAggregator? = null
    }
}
