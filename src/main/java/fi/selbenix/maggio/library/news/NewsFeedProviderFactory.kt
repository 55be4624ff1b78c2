package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.localnews.LocalNewsContentDownloaderCoordinator
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.richiefetch.Fetch
import nl.komponents.kovenant.Promise
import org.chromium.net.CronetEngine
import java.io.File

/**
 * Makes (once per feed URL) the providers of the app's news feeds, with their article file
 * downloads under [storeDir]/<feed>/articles/<article id>/ (photos scaled for [assetScreenSize]
 * points at [assetScale]). Feeds configured with sendAuthorizationHeader are fetched with the
 * token [authorizationToken] gives. [frontImagesDownloader] downloads a feed's list images into
 * [frontImagesStore], where the lists show them from.
 * Also hands out what the article pages need: the MRAID script file and the impression beacon
 * poster.
 */
class NewsFeedProviderFactory(
    private val cronetEngine: CronetEngine,
    private val fetch: Fetch,
    private val storeDir: String,
    private val assetScreenSize: IntSize,
    private val assetScale: Int,
    private val authorizationToken: () -> String?,
    private val frontImagesDownloader: (feedUrl: String, articles: Array<NewsArticle>, overwriteExisting: Boolean) -> Promise<Unit, Exception>,
    val mraidFileProvider: () -> File?,
    val impressionBeaconPoster: ImpressionBeaconPoster,
    val frontImagesStore: NewsFeedFrontImagesStore,
) {
    private val providers = HashMap<String, NewsFeedProviderImpl>()

    fun getNewsFeedProvider(configuration: NewsFeedClientConfiguration): NewsFeedProviderImpl =
        getNewsFeedProvider(configuration.url, configuration.sendAuthorizationHeader)

    private fun getNewsFeedProvider(url: String, sendAuthorizationHeader: Boolean): NewsFeedProviderImpl =
        synchronized(providers) {
            providers.getOrPut(url) {
                val assetDownloader = NewsFeedAssetDownloader(
                    { article, assetType ->
                        NewsArticleAssetProvider(
                            NewsArticleAssetProvider.manifestFromArticle(article, assetType, assetScreenSize, assetScale),
                            articleAssetDir(url, article),
                            fetch,
                        )
                    },
                    ExecutorPool.cpuExecutor,
                    UiThreadExecutor,
                )
                NewsFeedProviderImpl(
                    url,
                    cronetEngine,
                    { if (sendAuthorizationHeader) authorizationToken() else null },
                    { articles, overwrite -> frontImagesDownloader(url, articles, overwrite) },
                    assetDownloader,
                )
            }
        }

    /** Shows the list images stored for the feed (or the combined feed) [feedUrl]. */
    fun imageLoaderFactory(feedUrl: String): NewsFeedFrontImageLoaderFactory =
        News3000ListController.StoredFrontImageLoader(frontImagesStore, feedUrl)

    /**
     * The downloads of the combined feed [feedUrl] of local-news areas, listed as the feed of
     * [tabConfiguration]: its list images, at the sizes that list shows them (null while no
     * library screen gives the screen's size).
     */
    fun getLocalNewsContentCoordinator(feedUrl: String, tabConfiguration: TabConfiguration): LocalNewsContentDownloaderCoordinator {
        val context = Provider.uiContext.value?.applicationContext
            ?: return LocalNewsContentDownloaderCoordinator(null)
        val downloader = NewsFeedFrontImagesDownloader(feedUrl, frontImagesStore, fetch, assetScale) { uuid ->
            File(frontImagesStore.feedPath(feedUrl), uuid).absolutePath
        }
        return LocalNewsContentDownloaderCoordinator(
            NewsFeedFrontImagesDownloadCoordinator(
                downloader,
                NetworkStateProvider(context),
                NewsFeedFrontImagesSizeCalculator(context, tabConfiguration),
                false,
            )
        )
    }

    /** Where the files of [article] of the feed at [feedUrl] are stored. */
    fun articleAssetDir(feedUrl: String, article: NewsArticle): String {
        val feedDir = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)
            ?: throw IllegalArgumentException("No file name for feed $feedUrl")
        return File(File(File(storeDir, feedDir), "articles"), article.uuid().toString()).absolutePath
    }
}
