package fi.selbenix.maggio.library.news.remote

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens articles that are in none of the tab feeds (a push notification or universal link to an
 * older article): the article's description is fetched from the remote articles service
 * ([RemoteArticlesConfig.remoteArticlesDownloadBaseUrl]) and the article is opened with the
 * activity's article opener. The work runs in [coroutineScope], so it ends with the activity.
 */
class NewsRemoteArticlePresenter(
    private val remoteArticlesConfig: RemoteArticlesConfig,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * Fetches and opens [article]; [completion] (on the scope's thread) tells whether it was
     * opened. The service addresses articles by publisher id and content hash, so an article
     * without a content hash cannot be had from it.
     */
    fun presentArticle(article: NewsArticleIdentification, source: NavigationSource, completion: (Boolean) -> Unit) {
        val baseUrl = remoteArticlesConfig.remoteArticlesDownloadBaseUrl
        val contentHash = article.contentHash
        if (baseUrl == null || contentHash == null) {
            Log.warn("Remote article ${article.publisherId} cannot be fetched (base URL $baseUrl, content hash $contentHash)")
            completion(false)
            return
        }
        coroutineScope.launch {
            val response = try {
                val cronetEngine = Provider.sharedCronetEngine.value()
                withContext(Dispatchers.IO) {
                    NewsNetworking(cronetEngine, baseUrl).articleFeedArticle(article.publisherId, contentHash).blockingGet()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.warn("Remote article ${article.publisherId} could not be fetched", e)
                null
            }
            val opened = response != null &&
                Provider.newsArticleOpenerFactory.value?.openArticle(newsArticle(response.article), null, source) == true
            completion(opened)
        }
    }

    /** The remote article as an article of no feed: its identity, title and downloadable content. */
    private fun newsArticle(feedArticle: NewsArticleFeedArticle): NewsArticle = NewsArticle().apply {
        publisherId = feedArticle.publisherId
        contentHash = feedArticle.contentHash
        title = feedArticle.title
        assets = feedArticle.assets
        photoGalleries = feedArticle.photoGalleries
    }
}
