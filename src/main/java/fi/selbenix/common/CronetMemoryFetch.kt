/*
 * Sends one Cronet request for each start call and gathers the whole response body in memory
 * before reporting it. A request's callbacks and its upload data all run on this instance's single
 * thread, and the per-request callback buffers the bytes and calls onDone exactly once. onDone
 * gets a Response on success, the Cronet error on failure, or an IOException when the request is
 * cancelled.
 */
package fi.selbenix.common

import android.content.Context
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.UrlDownloadQueueSettings
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs one Cronet request at a time per call and collects the whole response in memory; the image
 * loaders' network clients are built on it.
 */
internal class CronetMemoryFetch(private val engine: CronetEngine) {
    /**
     * A single daemon thread runs the callbacks of every request started by this instance, one at
     * a time, and being a daemon it does not keep the process alive.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "cronet-image-fetch").apply { isDaemon = true }
    }

    class Response(
        val statusCode: Int,
        val statusText: String,
        val negotiatedProtocol: String,
        val headers: List<Map.Entry<String, String>>,
        val body: ByteArray,
        val wasCached: Boolean,
        val requestMillis: Long,
        val responseMillis: Long,
    )

    /**
     * Starts the request; [onDone] gets the response (any HTTP status) or the error, once, on the
     * fetch thread. The returned request can be canceled.
     */
    fun start(
        url: String,
        method: String,
        headers: List<Pair<String, String>>,
        body: ByteArray?,
        useCache: Boolean,
        onDone: (Response?, IOException?) -> Unit,
    ): UrlRequest {
        /**
         * Taken before the request starts, so that the time between it and the time taken in
         * onSucceeded covers redirects and the whole download.
         */
        val requestMillis = System.currentTimeMillis()
        val callback = object : UrlRequest.Callback() {
            // Each request gets its own buffer, because the callback object is created anew on
            // every start call.
            private val buffer = ByteArrayOutputStream()

            // Redirects are followed without checking where they lead, and the final response is
            // the one that gets reported.
            override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
                request.followRedirect()
            }

            override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
                // Cronet reads into a direct ByteBuffer, and this 32 KiB buffer is reused for
                // every later read of the same request.
                request.read(ByteBuffer.allocateDirect(READ_BUFFER_SIZE))
            }

            override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
                // Cronet advances the position as it writes, so flip marks the written bytes for
                // reading. For example, after 10,000 bytes the limit is 10,000 and the position is
                // 0, those bytes are copied, and clear resets the buffer for the next read.
                byteBuffer.flip()
                val bytes = ByteArray(byteBuffer.remaining())
                byteBuffer.get(bytes)
                buffer.write(bytes)
                byteBuffer.clear()
                request.read(byteBuffer)
            }

            // Reached for any completed HTTP exchange, so a 404, for example, arrives as a
            // Response and not as an error.
            override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
                onDone(
                    Response(
                        info.httpStatusCode,
                        info.httpStatusText ?: "",
                        info.negotiatedProtocol ?: "",
                        info.allHeadersAsList,
                        buffer.toByteArray(),
                        info.wasCached(),
                        requestMillis,
                        System.currentTimeMillis(),
                    ),
                    null,
                )
            }

            override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
                onDone(null, error)
            }

            // A cancelled request also calls onDone, with an IOException, so a waiting caller is
            // never left without a result.
            override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
                onDone(null, IOException("Canceled: $url"))
            }
        }
        val builder = engine.newUrlRequestBuilder(url, callback, executor).setHttpMethod(method)
        headers.forEach { (name, value) -> builder.addHeader(name, value) }
        /**
         * When caching is off, Cronet neither reads from nor writes to its HTTP cache for this
         * request.
         */
        if (!useCache) {
            builder.disableCache()
        }
        if (body != null) {
            // Cronet refuses a request with upload data that has no Content-Type, so a generic
            // binary type is added unless the caller gave one, matched in any case.
            if (headers.none { it.first.equals("Content-Type", ignoreCase = true) }) {
                builder.addHeader("Content-Type", "application/octet-stream")
            }
            builder.setUploadDataProvider(UploadDataProviders.create(body), executor)
        }
        /**
         * The request starts before it is returned, so the caller can only cancel it.
         */
        return builder.build().also { it.start() }
    }

    /**
     * Shuts the engine down, after which new requests on this instance cannot be started.
     */
    fun shutdown() {
        engine.shutdown()
    }

    companion object {
        /**
         * The read buffer is 32,768 bytes and the HTTP cache may hold up to 52,428,800 bytes (50
         * MiB).
         */
        private const val READ_BUFFER_SIZE = 32 * 1024
        private const val HTTP_CACHE_SIZE = 50L * 1024 * 1024

        /** A fetch over a new engine whose HTTP cache is the folder [cacheName] in the cache dir. */
        fun create(context: Context, cacheName: String): CronetMemoryFetch =
            CronetMemoryFetch(
                CronetFactory.create(
                    context,
                    UrlDownloadQueueSettings.isCertificatePinningDisabled(),
                    CronetFactory.CacheConfig(File(context.cacheDir, cacheName), HTTP_CACHE_SIZE),
                )
            )

        /** Removes the disk cache that Picasso's default downloader kept ("picasso-cache"). */
        fun deleteLegacyPicassoCache(context: Context) {
            // Uses the application context's cache directory, so the folder found is the same
            // whatever context is passed in.
            val legacyCache = File(context.applicationContext.cacheDir, "picasso-cache")
            if (legacyCache.exists() && !legacyCache.deleteRecursively()) {
                Log.warn("Couldn't delete the legacy Picasso cache: $legacyCache")
            }
        }
    }
}
