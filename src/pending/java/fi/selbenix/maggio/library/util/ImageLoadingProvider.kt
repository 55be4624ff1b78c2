/*
 * Builds two Coil image loaders: one for general images and one for the photo gallery. Each loader
 * has its own network client, disk cache directory and cache-control strategy. The only way to get
 * an instance is the suspend configure call, because the constructor is private. Both network
 * clients are created on the fs coroutine context. The main loader's memory cache is also exposed
 * as cache, while the gallery's memory cache stays inside its loader.
 */
package fi.selbenix.maggio.library.util

import android.content.Context

import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.NetworkFetcher
import coil3.network.cachecontrol.CacheControlCacheStrategy

import fi.selbenix.common.CoilCronetNetworkClient
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.utils.megabytes

import java.io.File

import okio.Path.Companion.toOkioPath

class ImageLoadingProvider private constructor(
  val mainImageLoader: ImageLoader,
  val photoGalleryImageLoader: ImageLoader,
  val cache: MemoryCache,
) {
  companion object {
    suspend fun configure(context: Context): ImageLoadingProvider {
      // One network state provider is shared by both network clients.
      val providerNetworkStateProvider = NetworkStateProvider(context)

      val mainNetworkClient = withOuterScopeContext(CoroutineContexts.fs) {
        CoilCronetNetworkClient.create(context, providerNetworkStateProvider, "standalone_main_coil_cache")
      }

      // Kept in a local so the same 10 MB instance serves both mainImageLoader and the returned
      // cache field.
      val memoryCache = MemoryCache.Builder().maxSizeBytes(10.megabytes).build()

      val mainImageLoader = ImageLoader.Builder(context)
        .memoryCache { memoryCache }
        .diskCache {
          DiskCache.Builder().directory(File(context.cacheDir, "standalone_main_image_cache")
            .toOkioPath()).maxSizeBytes(50.megabytes).build()
        }
        .components {
          // The lambda returns the client already created above, so each fetch reuses that one
          // instance.
          add(NetworkFetcher.Factory(
            networkClient = { mainNetworkClient },
            cacheStrategy = { CacheControlCacheStrategy()},
          ))
        }
        .build()

      val photoGalleryNetworkClient = withOuterScopeContext(CoroutineContexts.fs) {
        CoilCronetNetworkClient.create(context, providerNetworkStateProvider, "standalone_photos_coil_cache")
      }

      val photoGalleryImageLoader = ImageLoader.Builder(context)
        .memoryCache { MemoryCache.Builder().maxSizeBytes(15.megabytes).build() }
        .diskCache {
          // Uses a different directory from the main loader, so each 50 MB disk cache has its own
          // space.
          DiskCache.Builder().directory(context.cacheDir.resolve("standalone_photos_cache").toOkioPath())
            .maxSizeBytes(50.megabytes).build()
        }
        .components {
          add(NetworkFetcher.Factory(
            networkClient = { photoGalleryNetworkClient },
            cacheStrategy = { CacheControlCacheStrategy()},
          ))
        }
        .build()

      return ImageLoadingProvider(
        cache = memoryCache,
        mainImageLoader = mainImageLoader,
        photoGalleryImageLoader = photoGalleryImageLoader,
      )
    }
  }
}
