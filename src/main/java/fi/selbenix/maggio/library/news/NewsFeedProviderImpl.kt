package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.JsonParseException
import fi.selbenix.common.CronetMemoryFetch
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.chromium.net.CronetEngine
import java.io.IOException
import java.util.concurrent.Executor

/**
 * Fetches the news feed at [url] (through the engine's HTTP cache, so the last answer is also
 * there offline), keeps the latest one and tells listeners on the UI thread after every update.
 * [authorizationToken] gives the JWT to send as a bearer token (null: no Authorization header).
 * [frontImagesDownloader] downloads the list images of the feed's articles and
 * [assetDownloader] their article files.
 */
class NewsFeedProviderImpl(
    val url: String,
    cronetEngine: CronetEngine,
    private val authorizationToken: () -> String?,
    private val frontImagesDownloader: (articles: Array<NewsArticle>, overwriteExisting: Boolean) -> Promise<Unit, Exception>,
    private val assetDownloader: NewsFeedAssetDownloader,
    private val backgroundExecutor: Executor = ExecutorPool.networkCpuPool,
    private val callbackExecutor: Executor = UiThreadExecutor,
) : NewsFeedProvider {
    interface NewsFeedUpdateListener : NewsFeedProvider.NewsFeedUpdateListener

    private val fetcher = CronetMemoryFetch(cronetEngine)
    private val gson = Gson()
    private val listeners = LinkedHashSet<NewsFeedProvider.NewsFeedUpdateListener>()
    private var isUpdating = false

    /** The feed of the last successful update; null before the first one. */
    @Volatile
    var feed: NewsFeed? = null
        private set

    fun getLastSuccessfulUpdate(): NewsFeed? = feed

    override fun addListener(listener: NewsFeedProvider.NewsFeedUpdateListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: NewsFeedProvider.NewsFeedUpdateListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /**
     * Fetches the feed again. Listeners hear the new feed, or the last good one when the fetch
     * fails (null if there never was one). A call while an update runs is folded into it.
     */
    fun update() {
        synchronized(this) {
            if (isUpdating) return
            isUpdating = true
        }
        val headers = authorizationToken()?.let { listOf("Authorization" to "Bearer $it") } ?: emptyList()
        try {
            fetcher.start(url, "GET", headers, null, true) { response, error ->
                backgroundExecutor.execute { finishUpdate(response, error) }
            }
        } catch (e: RuntimeException) {
            backgroundExecutor.execute { finishUpdate(null, IOException("cannot request: $e")) }
        }
    }

    private fun finishUpdate(response: CronetMemoryFetch.Response?, error: IOException?) {
        val newFeed = try {
            parse(response, error)
        } catch (e: IOException) {
            Log.warn("News feed $url: ${e.message}")
            null
        }
        if (newFeed != null) {
            feed = newFeed
        }
        synchronized(this) { isUpdating = false }
        notifyListeners(feed)
    }

    private fun parse(response: CronetMemoryFetch.Response?, error: IOException?): NewsFeed {
        val answer = response ?: throw (error ?: IOException("no response"))
        if (answer.statusCode !in 200..299) {
            throw IOException("HTTP ${answer.statusCode}")
        }
        return try {
            gson.fromJson(answer.body.toString(Charsets.UTF_8), NewsFeed::class.java)
                ?: throw IOException("empty feed")
        } catch (e: JsonParseException) {
            throw IOException("unreadable feed: ${e.message}", e)
        }
    }

    private fun notifyListeners(feed: NewsFeed?) {
        callbackExecutor.execute {
            val current = synchronized(listeners) { listeners.toList() }
            current.forEach { it.onNewsFeedUpdated(url, feed) }
        }
    }

    override fun downloadSectionFrontPhotos(force: Boolean): Promise<Unit, Exception>? {
        val articles = feed?.articles ?: return null
        return frontImagesDownloader(articles, force)
    }

    override fun downloadArticleAssets(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        force: Boolean,
    ): Promise<Unit, Exception>? {
        if (!article.hasDownloadableAssets()) {
            return null
        }
        val download = deferred<Unit, Exception>()
        assetDownloader.fetchAssetsForArticle(article, assetType, force, AssetDownloadCompletion(download))
        return download.promise
    }
}
