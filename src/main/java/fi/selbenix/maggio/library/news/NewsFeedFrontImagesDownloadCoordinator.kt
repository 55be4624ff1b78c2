/*
 * Chooses which front image size to fetch for a batch of news articles and hands the batch to the
 * downloader together with a per-article size function. On Wi-Fi it asks for the size that fits
 * the display's larger side, and otherwise only the size for the current orientation.
 * allowPixelMatching is passed to the size calculator as its physical-pixel flag.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.networking.NetworkStateProvider
import nl.komponents.kovenant.Promise

class NewsFeedFrontImagesDownloadCoordinator(
    private val frontImagesDownloader: NewsFeedFrontImagesDownloader,
    private val networkStateProvider: NetworkStateProvider,
    private val newsFeedFrontImagesSizeCalculator: NewsFeedFrontImagesSizeCalculator,
    private val allowPixelMatching: Boolean
) {
    private fun downloadCurrentSizeImages(articles: Array<NewsArticle>, overwriteExisting: Boolean): Promise<Unit, Exception> {
        return frontImagesDownloader.downloadImages(articles, overwriteExisting) { article ->
            newsFeedFrontImagesSizeCalculator.currentSizeForFrontImage(article, allowPixelMatching)
        }
    }

    private fun downloadMaxSizeImages(articles: Array<NewsArticle>, overwriteExisting: Boolean): Promise<Unit, Exception> {
        return frontImagesDownloader.downloadImages(articles, overwriteExisting) { article ->
            newsFeedFrontImagesSizeCalculator.maxSizeForFrontImage(article, allowPixelMatching)
        }
    }

    /**
     * Both branches pass the same overwrite flag and return the downloader's promise as is, so the
     * caller sees a single success or failure for the whole batch.
     */
    fun downloadFrontImages(articles: Array<NewsArticle>, overwriteExisting: Boolean): Promise<Unit, Exception> {
        return if (networkStateProvider.isWifiAvailable()) {
            downloadMaxSizeImages(articles, overwriteExisting)
        } else {
            downloadCurrentSizeImages(articles, overwriteExisting)
        }
    }
}
