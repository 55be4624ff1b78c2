/*
 * Finds a pushed article by publisher item id across the news feeds of the given tabs.
 * findArticleForPublisherItemId first scans feeds the providers already hold and, on a hit, calls
 * the callback at once. Otherwise updateFeeds attaches an UpdateFeedsListener to each provider and
 * starts an update, leaving the callback to those listeners, which all share one state map and one
 * BooleanRef.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

import kotlin.jvm.internal.Ref

class PushNewsArticleProvider(private val tabConfigurations: List<TabConfiguration>) {

    /**
     * Returns the first match in tab order, or null when there is no async Provider, no loaded
     * feed, or no matching article.
     */
    fun articleForPublisherItemId(publisherItemId: String): Pair<NewsArticle, NewsFeedClientConfiguration>? {
        val configurations = tabConfigurations.mapNotNull { it.newsFeedConfig }

        for (newsFeedClientConfiguration in configurations) {

            // A tab whose factory yields no provider is skipped.
            val newsFeedProvider = getNewsFeedProviderFactory()
                ?.getNewsFeedProvider(newsFeedClientConfiguration) ?: continue

            val newsArticle = newsFeedProvider.feed?.articles?.find { it.publisherId == publisherItemId }
            
            newsArticle?.let {
                return Pair(newsArticle, newsFeedClientConfiguration)
            }
        }
        return null
    }

    private fun getNewsFeedProviderFactory(): NewsFeedProviderFactory? {
        val asyncProvider = Provider.async ?: return null
        return asyncProvider.newsFeedProviderFactory
    }

    private fun updateFeeds(
        publisherItemId: String,
        callback: (newsArticle: NewsArticle, newsFeedClientConfiguration: NewsFeedClientConfiguration) -> Unit
    ) {
        val isCurrentFeedUpdated = Ref.BooleanRef()
        val configurations = tabConfigurations.mapNotNull { it.newsFeedConfig }
        val newsFeedProviders = configurations.map { getNewsFeedProviderFactory()
            ?.getNewsFeedProvider(it) }.filterNotNull()
        // Every provider starts out mapped to false in insertion order.
        val updateStates = newsFeedProviders.associateWithTo(LinkedHashMap<NewsFeedProviderImpl,Boolean>()) { false}.toMutableMap()
        
        newsFeedProviders.forEach {
                newsFeedProvider ->
            val listener = UpdateFeedsListener(newsFeedProvider, updateStates, isCurrentFeedUpdated, this, publisherItemId, callback)
            // The listener is attached before update() so that a result produced during the update
            // still reaches it.
            newsFeedProvider.addListener(listener)
            newsFeedProvider.update()
        }
    }

    fun findArticleForPublisherItemId(publisherItemId: String, callback: (newsArticle: NewsArticle, newsFeedClientConfiguration: NewsFeedClientConfiguration) -> Unit) {
        val result = articleForPublisherItemId(publisherItemId)
        if (result != null) {
            callback(result.first, result.second)
        } else {
            updateFeeds(publisherItemId, callback)
        }
    }
}
