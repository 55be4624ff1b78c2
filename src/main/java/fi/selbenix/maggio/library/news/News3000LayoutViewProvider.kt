/*
 * Loads an image from the news cache as a bitmap: the given block runs against the cache on a
 * coroutine, the bytes are decoded on the CPU executor, and the result is delivered on the UI
 * scheduler.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

fun newsCacheImage(
    newsCacheSingle: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (NewsCache) -> NewsCache.CachedAsset?,
): Single<Optional<Bitmap>> =
    newsCacheSingle
        .flatMap { optional ->
            coroutineSingle<Optional<NewsCache.CachedAsset>>(CoroutineScope(Dispatchers.Default)) { emitter ->
                try {
                    // When no cache is present the block is not run and an empty Optional is
                    // passed on.
                    emitter.onSuccess(Optional(optional.value?.let { cache -> newsCacheBlock(cache) }))
                } catch (e: Exception) {
                    emitter.tryOnError(e)
                }
            }
        }
        .observeOn(Schedulers.from(ExecutorPool.cpuExecutor))
        .map { cached ->
            val bytes = cached.value?.data ?: throw Exception("Not found in cache")
            // An absent cache, a missing asset or an asset without data reaches the throw above;
            // bytes BitmapFactory cannot decode give null, which the next step wraps as an empty
            // Optional.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        .map { bitmap -> Optional(bitmap) }
        .observeOn(UiScheduler.scheduler)
        // Any failure, including a cache miss, yields an empty result
        .onErrorReturn { Optional(null) }
