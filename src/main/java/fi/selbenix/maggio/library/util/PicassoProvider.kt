package fi.selbenix.maggio.library.util

import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.networking.NetworkStateProvider
import org.chromium.net.CronetEngine

/**
 * The app's Picasso instances, loading over the shared Cronet engine: [picasso] for lists and
 * articles and [photoGalleryPicasso] for full-size gallery photos, each with its own memory cache
 * so the large gallery images do not push the list images out.
 */
class PicassoProvider private constructor(
    val picasso: Picasso,
    val photoGalleryPicasso: Picasso,
    private val listCache: LruCache,
    private val galleryCache: LruCache,
) {
    /** Both memory caches, cleared together when memory runs low. */
    val cache: Cache = Cache()

    inner class Cache {
        fun clear() {
            listCache.clear()
            galleryCache.clear()
        }
    }

    companion object {
        fun configure(context: Context, cronetEngine: CronetEngine): PicassoProvider {
            val appContext = context.applicationContext
            val networkStateProvider = NetworkStateProvider(appContext)
            val listCache = LruCache(appContext)
            val galleryCache = LruCache(appContext)
            fun build(cache: LruCache) =
                Picasso.Builder(appContext)
                    .downloader(PicassoCronetDownloader.create(cronetEngine, networkStateProvider))
                    .memoryCache(cache)
                    .build()
            return PicassoProvider(build(listCache), build(galleryCache), listCache, galleryCache)
        }
    }
}
