/*
 * Searches the feeds of the configured tabs for an article with a given UUID, then falls back to
 * one remembered remote article. Tabs without a feed config or URL are skipped, as are tabs for
 * which the shared factory yields no provider. The remaining providers are scanned in tab order,
 * and the first match is returned paired with its tab. The fallback finds something only after
 * callers assign latestRemoteArticleDownloaded, and the companion holds a mutable shared instance
 * slot.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import java.util.UUID

/**
 * Looks up news articles by UUID in the feeds of the configured tabs and in the latest
 * remotely downloaded article.
 */
class NewsArticlesTracker(private val tabConfigurations: Array<TabConfiguration>) {
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder
    var latestRemoteArticleDownloaded: NewsArticle? = null

    fun findArticle(uuid: UUID?): ArticleSearchResult? {
        if (uuid == null) {
            return null
        }

        val tabToFeedConfigs = tabConfigurations.mapNotNull { tabConfiguration ->
            val feedUrl = tabConfiguration.newsFeedConfig?.url
            if (tabConfiguration.newsFeedConfig == null || feedUrl == null) {
                null
            } else {
                Pair(feedUrl, tabConfiguration)
            }
        }
        // If the holder's factory is null, every tab is dropped here, so only the in-memory
        // article can match.
        val feedToTabConfigs = tabToFeedConfigs.mapNotNull { pair ->
            val feedProvider = pair.second.newsFeedConfig?.let {
                newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it)
            }
            if (feedProvider != null) {
                Pair(feedProvider, pair.second)
            } else {
                null
            }
        }
        feedToTabConfigs.forEach {
            val feed = it.first

            val feedResponse = feed.getLastSuccessfulUpdate()
            // Only each feed's last successful update is searched; a feed with no such update
            // yields null and is passed over.
            val article = feedResponse?.articles?.firstOrNull { article -> article.uuid() == uuid }
            if (article != null) {
                return ArticleSearchResult(article, it.second)
            }
        }

        val articleInMemory = latestRemoteArticleDownloaded
        if (articleInMemory != null && articleInMemory.uuid() == uuid) {
            // A fallback match carries no tab, because the article was not found in any tab's
            // feed.
            return ArticleSearchResult(articleInMemory, null)
        }

        return null
    }

    companion object {
        var configuredInstance: NewsArticlesTracker? = null
    }
}
