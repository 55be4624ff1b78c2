/*
 * Queues offline downloads for each registered news feed and runs them one at a time. addFeed
 * stores the provider and subscribes to its updates. Each update rebuilds that feed's manifest of
 * download tasks and then kicks the queue. startNextCacheTask pops the first pending task from the
 * first non-empty manifest when the download mode allows caching. That task's completion callback
 * clears the busy flag and calls startNextCacheTask again, so the chain drains until every
 * manifest is empty or caching is disallowed.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.ui.alwaysUi

class NewsOfflineCacher(private val networkStateProvider: () -> NetworkStateProvider,
                        private val offlineDownloadModeProvider: () -> NewsOfflineDownloadMode) : NewsFeedProvider.NewsFeedUpdateListener {
    /**
     * Providers keyed by feed URL; createCacheManifest builds manifests only for URLs registered
     * here.
     */
    private val newsFeedProviders = HashMap<String, NewsFeedProvider>()

    class NewsOfflineCacheManifest(val feed: NewsFeed) {
        private val tasks = ArrayList<NewsOfflineCacheTask>()

        val isEmpty: Boolean
            get() = tasks.isEmpty()

        fun popTask() : NewsOfflineCacheTask {
            val task = tasks.first()
            tasks.removeAt(0)
            return task
        }

        fun pushTask(task: NewsOfflineCacheTask) {
            tasks.add(task)
        }
    }

    /**
     * LinkedHashMap keeps first-insertion order, so tasks of earlier-added feeds run before those
     * of later ones.
     */
    private val feedQueue = LinkedHashMap<String, NewsOfflineCacheManifest>()

    /**
     * Runs task on the UI thread once the promise settles, whether it succeeds or fails, or at
     * once when there is no promise, so the done callback always fires and the queue keeps moving.
     */
    private fun guarantee(promise: Promise<Unit, Exception>?, task: () -> Unit) {
        if (promise != null) {
            promise.alwaysUi({
                task()
            })
        } else {
            task()
        }
    }

    private fun createCacheManifest(key: String, feed: NewsFeed?) {
        val existingManifest = feedQueue[key]

        // An unchanged feed keeps its partly drained manifest rather than restarting its
        // downloads.
        if (existingManifest?.feed == feed) {
            return
        }

        if (feed == null) {
            feedQueue.remove(key)
            return
        }

        // An unregistered URL gets no manifest.
        val feedProvider = newsFeedProviders[key] ?: return
        val manifest = NewsOfflineCacheManifest(feed)
        feedQueue[key] = manifest

        // Section front photos come first, then three tasks per article, so a feed with 2 articles
        // yields 7 tasks.
        manifest.pushTask(createTask { done ->
            guarantee(feedProvider.downloadSectionFrontPhotos(false), done)
        })

        for (article in feed.articles.orEmpty()) {
            manifest.pushTask(createTask { done ->
                guarantee(feedProvider.downloadArticleAssets(article, NewsArticleAssetType.ASSETS, false), done)
            })
            manifest.pushTask(createTask { done ->
                guarantee(feedProvider.downloadArticleAssets(article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML, false), done)
            })
            manifest.pushTask(createTask { done ->
                guarantee(feedProvider.downloadArticleAssets(article, NewsArticleAssetType.GALLERY_PHOTOS, false), done)
            })
        }
    }

    class NewsOfflineCacheTask(private val task: () -> Unit) {
        fun start() {
            task()
        }
    }

    // Wraps a task so that only one runs at a time; its completion callback starts the next queued task.
    private fun createTask(task: (() -> Unit) -> Unit): NewsOfflineCacheTask {
        return NewsOfflineCacheTask {
            if (isExecutingTask) {
                Log.warn { "Is already executing task" }
            }
            isExecutingTask = true
            task {
                if (!isExecutingTask) {
                    Log.warn { "Is not executing task" }
                }
                isExecutingTask = false
                startNextCacheTask()
            }
        }
    }

    /**
     * In WIFI mode, caching is allowed only while Wi-Fi is available.
     */
    private val shouldCache: Boolean
        get() = when (offlineDownloadModeProvider()) {
            NewsOfflineDownloadMode.WIFI ->
                networkStateProvider().isWifiAvailable()
            NewsOfflineDownloadMode.ALWAYS ->
                true
            NewsOfflineDownloadMode.NEVER ->
                false
        }

    private var isExecutingTask = false

    internal fun startNextCacheTask() {
        // When caching is disallowed, tasks stay queued until a later feed update calls this
        // again.
        if (shouldCache && !isExecutingTask) {
            for (manifest in feedQueue.values) {
                if (manifest.isEmpty) continue

                // One task starts per call; the rest wait for its completion callback.
                val task = manifest.popTask()
                task.start()
                break
            }
        }
    }

    fun addFeed(url: String, feedProvider: NewsFeedProvider) {
        newsFeedProviders[url] = feedProvider
        feedProvider.addListener(this)
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        createCacheManifest(url, feed)
        startNextCacheTask()
    }
}
