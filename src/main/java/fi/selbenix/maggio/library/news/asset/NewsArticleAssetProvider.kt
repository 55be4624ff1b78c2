/*
 * Builds download manifests from a news article and fetches them into a local asset directory. The
 * companion's manifestFromArticle turns one kind of article content into a Manifest, and an
 * instance downloads such a Manifest through Fetch. fetchAssets reports only the final outcome as
 * a Boolean. Per-file and progress callbacks are ignored.
 */
package fi.selbenix.maggio.library.news.asset

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleAssetType
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile
import java.util.concurrent.Executor

class NewsArticleAssetProvider(
    private val manifest: Manifest,
    private val assetDir: String,
    private val fetch: Fetch
) {
    /**
     * The download is started on this shared CPU pool, so fetchAssets returns before any download
     * work begins.
     */
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    fun fetchAssets(force: Boolean, completion: (Boolean) -> Unit) {
        // An empty manifest completes with true at once, on the calling thread, and Fetch is never
        // called. Article content without matching files ends here.
        if (manifest.files.isEmpty()) {
            completion(true)
            return
        }
        fetchAssetsForNonEmptyManifest(force, completion)
    }

    private fun fetchAssetsForNonEmptyManifest(force: Boolean, completion: (Boolean) -> Unit) {
        backgroundExecutor.execute {
            // The force flag is passed to Fetch unchanged. Only success or failure reaches
            // completion, and the exception is dropped, so a caller sees false with no cause.
            fetch.startDownloadingManifest(manifest, assetDir, object : Download.DownloadDelegate {
                override fun onDownloadProgress(
                    download: Download,
                    bytesDownloaded: Long,
                    bytesTotal: Long
                ) = Unit

                override fun onFileDownloadedToRelativePath(
                    download: Download,
                    fileRelativePath: String
                ) = Unit

                override fun onDownloadSuccess(download: Download) {
                    completion(true)
                }

                override fun onDownloadFail(download: Download, e: Exception?) {
                    completion(false)
                }
            }, force)
        }
    }

    companion object {
        private const val URL_HASH_PREFIX = "urlhash-"

        /**
         * Each asset type selects exactly one group of files, so a full article download needs one
         * manifest per type.
         */
        fun manifestFromArticle(
            article: NewsArticle,
            assetType: NewsArticleAssetType,
            screenSize: IntSize,
            assetScale: Int
        ): Manifest {
            val files = mutableListOf<ManifestFile>()
            when (assetType) {
                NewsArticleAssetType.ASSETS -> files.addAll(nonImageFiles(article))

                NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML ->
                    files.addAll(
                        imageFiles(article, screenSize, assetScale, requiredByHtml = true)
                    )

                NewsArticleAssetType.GALLERY_PHOTOS ->
                    files.addAll(
                        imageFiles(article, screenSize, assetScale, requiredByHtml = false)
                    )
            }
            return Manifest(files)
        }

        private fun imageFiles(
            article: NewsArticle,
            screenSize: IntSize,
            assetScale: Int,
            requiredByHtml: Boolean
        ): List<ManifestFile> {
            val files = mutableListOf<ManifestFile>()
            // Photos without a localName are skipped. The requiredByHtml match splits photos
            // between the two photo types, so no photo lands in both manifests.
            article.photoGalleries?.forEach { photos ->
                photos.forEach { photo ->
                    if (photo.localName != null && photo.requiredByHtml == requiredByHtml) {
                        // Scalable photos are requested at a URL sized by FIT to the given screen
                        // size and scale. Other photos use their stored URL.
                        val imageUrl = if (photo.canScale) {
                            ScaledImageUrlProvider.scaledImageUrl(
                                photo.url,
                                screenSize,
                                assetScale,
                                ScaledImageUrlProvider.ScaledImageMode.FIT
                            )
                        } else {
                            photo.url
                        }

                        val imageFile = ManifestFile(
                            imageUrl,
                            photo.localName,
                            URL_HASH_PREFIX + Helpers.sha256Hash(photo.url),
                            -1, 0
                        )

                        files.add(imageFile)
                    }
                }
            }
            return files
        }

        private fun nonImageFiles(article: NewsArticle): List<ManifestFile> {
            val files = mutableListOf<ManifestFile>()
            // Unlike photos, every asset is included, with no filter on localName.
            article.assets?.forEach { asset ->
                val htmlFile = ManifestFile(
                    asset.url,
                    asset.localName,
                    URL_HASH_PREFIX + Helpers.sha256Hash(asset.url),
                    -1, 0
                )
                files.add(htmlFile)
            }
            return files
        }
    }
}
