package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.editions.Edition
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.Executor

/**
 * CoverProvider is a class to get covers and thumbnails for Editions. It uses [EditionsCoverCache]
 * instance for actually storing and retrieving cached data, whereas CoverProvider gets data from
 * the network, caches it, and retrieves data from cache.
 *
 */
class CoverProvider(
    private val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue,
) {
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    /**
     * Disk reads and writes run on fsScheduler, while scaling runs on cpuScheduler.
     */
    private val fsScheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler = Schedulers.from(cpuExecutor)

    private fun coverSizeIsBigEnough(cachedSize: IntSize, requestedSize: IntSize): Boolean {
        // Either dimension is enough, so a cover whose aspect ratio differs from the box still
        // counts when it fills the box on one axis.
        return cachedSize.width >= requestedSize.width || cachedSize.height >= requestedSize.height
    }

    private fun getCoverBytesFromCache(edition: Edition): Single<ByteArray> =
        Single.just(Unit)
            .observeOn(fsScheduler)
            .map {
                // A cache miss becomes an error, so the Single fails instead of emitting null.
                return@map cache.coverBytesForEdition(edition) ?: throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)

    private fun getCoverFromCache(edition: Edition, size: IntSize):
            Single<Bitmap> =
        Single.just(Unit)
            .observeOn(fsScheduler)
            .map {
                return@map cache.coverForEdition(edition) ?: throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)
            .map { bitmap -> scaleCover(bitmap, size) }

    private fun scaleCover(bitmap: Bitmap, boundingBoxSize: IntSize): Bitmap {
        // Width the cover would have at the box height. Example: a 1000x1500 cover in a 400x300
        // box gives 200, so the result is 200x300. A box larger than the cover scales it up.
        val qualificationHeight = bitmap.width.toFloat() * boundingBoxSize.height / bitmap.height

        val resultWidth =
            kotlin.math.round(kotlin.math.min(qualificationHeight, boundingBoxSize.width.toFloat())).toInt()
        val resultHeight = bitmap.height.toFloat() * resultWidth / bitmap.width

        // When rounding gives the original dimensions, the same Bitmap instance is returned
        // instead of a copy.
        return if (resultWidth != bitmap.width || kotlin.math.round(resultHeight).toInt() != bitmap.height) {
            Bitmap.createScaledBitmap(
                bitmap,
                resultWidth,
                kotlin.math.round(resultHeight).toInt(),
                true
            )
        } else {
            bitmap
        }
    }

    /**
     * Fetches the cover from the given url and scales it if necessary.
     * @param edition Edition to fetch cover for. Key for the cache
     * @param url where the cover is downloaded from
     * @param boundingBoxSize to which dimensions the cover should roughly fit. This depends on the purpose. For thumbnail, smaller size is enough.
     * @param shouldGetFromCache whether to get from cache only. Otherwise the cached cover is used if it is big enough, else it is downloaded and cached if wider than the cached one.
     */
    fun getCover(
        edition: Edition,
        url: URL,
        boundingBoxSize: IntSize,
        shouldGetFromCache: Boolean
    ): Single<Bitmap> {
        // Cache only, so the network is never used and a miss ends in an error.
        if (shouldGetFromCache) {
            return getCoverFromCache(edition, boundingBoxSize)
        }

        // use the cache if its cover is big enough, otherwise load from the server. if that fails, try the cache
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .flatMap<Bitmap> {
                val defaultCoverSize = cache.coverSizeForEdition(edition)
                if (defaultCoverSize == null || !coverSizeIsBigEnough(
                        defaultCoverSize,
                        boundingBoxSize
                    )
                ) {
                    // The download is held in memory. The result is then moved to fsScheduler,
                    // because saving writes to disk.
                    return@flatMap urlSingleFactory.makeMemorySingle(
                        UrlDownloadRequest(
                            url = url
                        )
                    )
                        .observeOn(fsScheduler)
                        .map {
                            val bitmap = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)
                            // With nothing cached the width is taken as 0, so the first download
                            // is always stored. Later downloads replace the cache only when they
                            // are wider.
                            if ((defaultCoverSize?.width ?: 0) < bitmap.width) {
                                cache.saveCoverForEdition(edition, it.bytes)
                            }
                            return@map bitmap
                        }
                } else {
                    // A throw here fails the chain, and onErrorResumeNext then retries the same
                    // cache read through getCoverFromCache.
                    val cachedBitmap = cache.coverForEdition(edition) ?: throw Exception("no cover in cache")
                    return@flatMap Single.just(scaleCover(cachedBitmap, boundingBoxSize))
                }
            }.onErrorResumeNext(
                getCoverFromCache(edition, boundingBoxSize)
            )
    }

    fun getCoverBytes(
        edition: Edition,
        url: URL,
        shouldGetFromCache: Boolean
    ): Single<ByteArray> {
        if (shouldGetFromCache) {
            return getCoverBytesFromCache(edition)
        }

        return Single.just(Unit)
            .observeOn(fsScheduler)
            .flatMap<ByteArray> {
                val defaultCoverSize = cache.coverSizeForEdition(edition)
                // Any cached cover is used whatever its size, since no size is requested here.
                if (defaultCoverSize == null) {
                    return@flatMap urlSingleFactory.makeMemorySingle(
                        UrlDownloadRequest(
                            url = url
                        )
                    )
                        .observeOn(fsScheduler)
                        .map {
                            val bitmap = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)
                            // Bytes are stored only if they decode as an image, but they are
                            // returned either way.
                            if (bitmap != null) {
                                cache.saveCoverForEdition(edition, it.bytes)
                            }
                            return@map it.bytes
                        }
                } else {
                    return@flatMap Single.just(cache.coverBytesForEdition(edition) ?: throw Exception("no cover in cache"))
                }
            }.onErrorResumeNext(
                getCoverBytesFromCache(edition)
            )
    }
}
