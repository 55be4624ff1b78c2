/*
 * Schedules asset downloads for news articles on a background executor and reports results through
 * the main-thread executor. Each request builds a provider from the injected factory for the
 * article and asset type. When the provider finishes, the article's matching tried-to-download
 * flag is set and the optional callback is invoked. Articles with nothing downloadable skip the
 * provider and report success.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import java.util.concurrent.Executor

class NewsFeedAssetDownloader(
    private val assetProviderFactory: (NewsArticle, NewsArticleAssetType) -> NewsArticleAssetProvider,
    private val backgroundExecutor: Executor,
    val mainThreadExecutor: Executor,
) {
    /**
     * Only ASSETS and PHOTOS_REQUIRED_BY_HTML have flags; other types, such as GALLERY_PHOTOS,
     * leave the article unchanged.
     */
    private fun updateArticle(article: NewsArticle, assetType: NewsArticleAssetType) {
        when (assetType) {
            NewsArticleAssetType.ASSETS -> article.assetsTriedToDownload = true
            NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> article.requiredImagesForHtmlTriedToDownload = true
            else -> {}
        }
    }

    /**
     * Submits one pass per asset type, so every article's ASSETS request is queued before any HTML
     * photo request, and gallery photos come last; null input does nothing.
     */
    fun downloadAllAssets(articles: Array<NewsArticle>?) {
        if (articles != null) {
            for (article in articles) {
                fetchAssetsForArticle(article, NewsArticleAssetType.ASSETS, false, null)
            }
            for (article in articles) {
                fetchAssetsForArticle(article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML, false, null)
            }
            for (article in articles) {
                fetchAssetsForArticle(article, NewsArticleAssetType.GALLERY_PHOTOS, false, null)
            }
        }
    }

    fun fetchAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, force: Boolean, completion: ((Boolean) -> Unit)?) {
        backgroundExecutor.execute(Runnable {
            if (article.hasDownloadableAssets()) {
                val assetsProvider = assetProviderFactory(article, assetType)
                assetsProvider.fetchAssets(force) { success ->
                    mainThreadExecutor.execute(Runnable {
                        updateArticle(article, assetType)
                        completion?.invoke(success)
                    })
                }
            } else {
                // Nothing to download: mark the article as handled and report success
                mainThreadExecutor.execute {
                    updateArticle(article, assetType)
                    completion?.invoke(true)
                }
            }
        })
    }
}
