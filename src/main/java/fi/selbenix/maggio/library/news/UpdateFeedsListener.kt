package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import kotlin.jvm.internal.Ref

/**
 * Waits for one feed of [PushNewsArticleProvider.findArticleForPublisherItemId]'s refresh. After
 * each feed update it looks for the article in all loaded feeds and reports the first find once
 * (shared [isCurrentFeedUpdated] flag). [updateStates] records which feeds have answered; the
 * listener removes itself after its feed's update.
 */
class UpdateFeedsListener(
    private val newsFeedProvider: NewsFeedProviderImpl,
    private val updateStates: MutableMap<NewsFeedProviderImpl, Boolean>,
    private val isCurrentFeedUpdated: Ref.BooleanRef,
    private val pushNewsArticleProvider: PushNewsArticleProvider,
    private val publisherItemId: String,
    private val callback: (newsArticle: NewsArticle, newsFeedClientConfiguration: NewsFeedClientConfiguration) -> Unit,
) : NewsFeedProviderImpl.NewsFeedUpdateListener {

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        updateStates[newsFeedProvider] = true
        newsFeedProvider.removeListener(this)
        if (isCurrentFeedUpdated.element) {
            return
        }
        val result = pushNewsArticleProvider.articleForPublisherItemId(publisherItemId) ?: return
        isCurrentFeedUpdated.element = true
        callback(result.first, result.second)
    }
}
