package fi.selbenix.common.urldownload

import android.content.Context
import org.chromium.net.CronetEngine
import java.io.File

/**
 * Builds the app's Cronet engines through [CronetEngine.Builder], which picks the Cronet provider
 * available in the process.
 */
object CronetFactory {
    /** An HTTP disk cache of at most [maxSize] bytes in [directory]. */
    data class CacheConfig(val directory: File, val maxSize: Long)

    /**
     * @param disablePinning when true, certificates that chain to a user-installed trust anchor are
     * accepted even where public keys are pinned.
     * @param cacheConfig the engine's HTTP disk cache; null builds an engine without an HTTP cache.
     */
    @JvmStatic
    fun create(context: Context, disablePinning: Boolean, cacheConfig: CacheConfig?): CronetEngine {
        val builder = CronetEngine.Builder(context)
            .enablePublicKeyPinningBypassForLocalTrustAnchors(disablePinning)
        if (cacheConfig != null) {
            cacheConfig.directory.mkdirs()
            builder.setStoragePath(cacheConfig.directory.absolutePath)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.maxSize)
        } else {
            builder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISABLED, 0)
        }
        return builder.build()
    }
}
