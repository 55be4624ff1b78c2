package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.CronetMemoryFetch
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.chromium.net.CronetEngine
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume

/**
 * A disk cache of news assets (images and other files) by URL, in [directory]: an asset is
 * downloaded once and then read from disk, also offline.
 */
class NewsCache(private val directory: File, cronetEngine: CronetEngine) {
    private val fetcher = CronetMemoryFetch(cronetEngine)

    class CachedAsset(val url: String, val data: ByteArray)

    /**
     * The asset at [url]: from the cache, else downloaded and stored; null when it is neither
     * cached nor downloadable now.
     */
    suspend fun asset(url: String): CachedAsset? {
        val file = File(directory, Helpers.sha256Hash(url))
        withContext(Dispatchers.IO) { file.takeIf { it.isFile }?.readBytes() }?.let {
            return CachedAsset(url, it)
        }
        val data = download(url) ?: return null
        withContext(Dispatchers.IO) {
            try {
                directory.mkdirs()
                val partial = File(directory, file.name + ".part")
                partial.writeBytes(data)
                if (!partial.renameTo(file)) {
                    partial.delete()
                }
            } catch (e: IOException) {
                Log.warn("News cache: could not store $url: $e")
            }
        }
        return CachedAsset(url, data)
    }

    private suspend fun download(url: String): ByteArray? = suspendCancellableCoroutine { continuation ->
        val request = try {
            fetcher.start(url, "GET", emptyList(), null, true) { response, error ->
                val body = response?.takeIf { it.statusCode in 200..299 }?.body
                if (body == null) {
                    Log.warn("News cache: could not download $url: ${error ?: "HTTP ${response?.statusCode}"}")
                }
                if (continuation.isActive) {
                    continuation.resume(body)
                }
            }
        } catch (e: RuntimeException) {
            Log.warn("News cache: cannot request $url: $e")
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }
        continuation.invokeOnCancellation { request.cancel() }
    }
}
