/*
 * Turns news articles into a download manifest of scaled front images, fetches them into the
 * feed's image folder and reports the outcome through a promise. The work runs on a shared CPU
 * executor. Each article's size comes from the caller's function and may be replaced by a size
 * already held in the store. That size goes into both the scaled URL and the target file name.
 * Delegate callbacks tell the store about each new file and settle the promise. Once the download
 * has been started, the feed's stored images are purged against the given articles.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Mutable
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile
import java.util.concurrent.Executor
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class NewsFeedFrontImagesDownloader(
    private val feedUrl: String,
    private val imagesStore: NewsFeedFrontImagesStore,
    private val fetch: Fetch,
    private val screenScale: Int,
    private val imagePathProvider: (articleUUID: String) -> String
) {
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor
    private val URL_HASH_PREFIX: String = "urlhash-"

    /**
     * Articles without a list image URL, or whose size has a zero width or height, get no manifest
     * entry, so an empty array or all-zero sizes give an empty manifest.
     */
    private fun manifestFromArticles(
        articles: Array<NewsArticle>,
        imageSizeProvider: (newsArticle: NewsArticle) -> IntSize
    ): Manifest {
        val manifestFiles: MutableList<ManifestFile> = mutableListOf()

        for (article in articles) {
            val articleImageUrl = article.getListImageUrl()

            if (articleImageUrl.isNullOrEmpty()) {
                continue
            }

            var imageSize = imageSizeProvider(article)
            if (imageSize.width != 0 && imageSize.height != 0) {
                // While downloading image always check if there exists better quality image in cache
                val imageSizeInMemory = Mutable<IntSize>()
                // imageAvailableForSize writes the stored size into imageSizeInMemory. When it
                // reports a match, that stored size replaces the requested one for both the URL
                // and the target path.
                val imageExists = imagesStore.imageAvailableForSize(
                    imagePathProvider(article.uuid().toString()), imageSize, imageSizeInMemory
                )

                if (imageExists) {
                    imageSize = imageSizeInMemory.value
                }
                val scaledImageUrl =
                    ScaledImageUrlProvider.scaledImageUrl(
                        url = articleImageUrl,
                        sizeInPoints = imageSize,
                        screenScale = screenScale,
                        mode = ScaledImageUrlProvider.ScaledImageMode.CROP,
                        thumbnailCropX = article.getThumbnailCrop()?.centerX,
                        thumbnailCropY = article.getThumbnailCrop()?.centerY
                    )

                val scaledTargetPath = imagesStore.appendSizeInformationToFileName(article.uuid().toString(), imageSize)

                // The download name is a fixed prefix plus a SHA-256 hash of the scaled URL, so an
                // unchanged URL always maps to the same name.
                val path = "$URL_HASH_PREFIX${Helpers.sha256Hash(scaledImageUrl)}"
                val file = ManifestFile(
                    scaledImageUrl,
                    scaledTargetPath,
                    path,
                    -1L,
                    0
                )

                manifestFiles.add(file)
            }
        }

        return Manifest(manifestFiles)
    }

    fun downloadImages(
        articles: Array<NewsArticle>,
        overwriteExistingFiles: Boolean,
        imageSizeProvider: (newsArticle: NewsArticle) -> IntSize
    ): Promise<Unit, Exception> {
        // The promise is settled later, either in the empty-manifest branch or from the download
        // delegate, so this method returns before any work is done.
        val deferred: Deferred<Unit, Exception> = deferred()

        backgroundExecutor.execute {
            val manifest = manifestFromArticles(articles, imageSizeProvider)

            when {
                manifest.files.isNotEmpty() -> fetch.startDownloadingManifest(
                    manifest,
                    imagesStore.feedPath(feedUrl),
                    object : Download.DownloadDelegate {
                        override fun onDownloadSuccess(download: Download) {
                            deferred.resolve(Unit)
                        }

                        override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
                            // The fetched relative path is converted back to the store's image
                            // path before it is announced.
                            imagesStore.newImageAvailable(imagesStore.imagePathFromStoredPath(fileRelativePath))
                        }

                        override fun onDownloadFail(download: Download, e: Exception?) {
                            // A null exception from the fetcher is replaced, so the promise is
                            // always rejected with a value.
                            deferred.reject(e ?: Exception("Could not download section front images"))
                        }

                        override fun onDownloadProgress(download: Download, downloaded: Long, total: Long) {
                        }
                    },
                    overwriteExistingFiles
                )
                else -> deferred.resolve(Unit)
            }

            // This runs on the background thread in both branches, whether or not any images were
            // queued.
            imagesStore.purgeImagesFromFeed(feedUrl, articles)
        }

        return deferred.promise
    }
}
