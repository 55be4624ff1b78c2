/*
 * Builds the Coil image loader in two stages. On the io scheduler it deletes the old Picasso cache
 * and creates the Cronet network client. On the UI executor it then adds a 15 MB memory cache, a
 * 50 MB disk cache and a network fetcher that uses that client with cache-control headers.
 */
@file:OptIn(kotlin.time.ExperimentalTime::class)

package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.NetworkFetcher
import coil3.network.cachecontrol.CacheControlCacheStrategy
import fi.selbenix.common.CoilCronetNetworkClient
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.utils.megabytes
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import okio.Path.Companion.toOkioPath

internal fun createCoilImageLoader(context: Context, networkStateProvider: NetworkStateProvider): Single<ImageLoader> {
    return Single.fromCallable {
        // Clean up Picasso cache
        CoilCronetNetworkClient.deleteLegacyPicassoCache(context)
        CoilCronetNetworkClient.create(context, networkStateProvider, "booklibraryui_coil_cache")
    }
    .subscribeOn(Schedulers.io())
    .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
    .map { okHttpNetworkClientLazy ->
        val builder = ImageLoader.Builder(context)

        builder.memoryCache {
            MemoryCache.Builder().maxSizeBytes(15.megabytes()).build()
        }
        builder.diskCache {
            DiskCache.Builder()
                .directory(File(context.cacheDir, "richie_books_coil_cache").toOkioPath())
                .maxSizeBytes(50.megabytes())
                .build()
        }
        builder.components {
            // The client lambda returns the one client made above, so every fetch shares it, while
            // each call gets a new cache strategy.
            add(NetworkFetcher.Factory(networkClient = { okHttpNetworkClientLazy }, cacheStrategy = { CacheControlCacheStrategy() }))
        }
        builder.build()
    }
}
