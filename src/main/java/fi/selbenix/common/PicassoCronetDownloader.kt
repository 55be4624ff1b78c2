package fi.selbenix.common

import org.chromium.net.CronetEngine
import android.content.Context
import com.squareup.picasso.Downloader
import fi.selbenix.common.networking.NetworkStateProvider
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * Picasso's downloader over Cronet. Picasso calls [load] on its own threads, so the request is
 * waited for there. Without a connection only a request that allows a cached answer is sent.
 */
class PicassoCronetDownloader private constructor(
    private val fetch: CronetMemoryFetch,
    private val networkStateProvider: NetworkStateProvider,
) : Downloader {

    @Throws(IOException::class)
    override fun load(request: Request): Response {
        val cacheControl = request.cacheControl()
        if (!cacheControl.onlyIfCached() && !networkStateProvider.isInternetConnectionAvailable()) {
            throw IOException("No internet connection: ${request.url()}")
        }
        val body = request.body()?.let { requestBody ->
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            buffer.readByteArray()
        }
        val requestHeaders = request.headers()
        val headers = (0 until requestHeaders.size()).map { requestHeaders.name(it) to requestHeaders.value(it) }
        val result = CompletableFuture<CronetMemoryFetch.Response>()
        val urlRequest = fetch.start(
            request.url().toString(), request.method(), headers, body, useCache = !cacheControl.noCache()
        ) { response, error ->
            if (response != null) result.complete(response) else result.completeExceptionally(error)
        }
        val response = try {
            result.get()
        } catch (e: InterruptedException) {
            urlRequest.cancel()
            throw InterruptedIOException("Interrupted: ${request.url()}")
        } catch (e: ExecutionException) {
            throw e.cause as? IOException ?: IOException(e.cause)
        }
        val builder = Response.Builder()
            .request(request)
            .protocol(if (response.negotiatedProtocol.startsWith("h2")) Protocol.HTTP_2 else Protocol.HTTP_1_1)
            .code(response.statusCode)
            .message(response.statusText)
            .sentRequestAtMillis(response.requestMillis)
            .receivedResponseAtMillis(response.responseMillis)
        response.headers.forEach { builder.addHeader(it.key, it.value) }
        val contentType = response.headers.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value
        builder.body(ResponseBody.create(contentType?.let { MediaType.parse(it) }, response.body))
        if (response.wasCached) {
            // Picasso reports an image as loaded from disk when the response has a cache response.
            builder.cacheResponse(Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                .code(response.statusCode).message(response.statusText).build())
        }
        return builder.build()
    }

    override fun shutdown() {
        fetch.shutdown()
    }

    companion object {
        /** A downloader over its own Cronet engine, with its HTTP cache in the folder [cacheName]. */
        fun create(context: Context, networkStateProvider: NetworkStateProvider, cacheName: String): PicassoCronetDownloader =
            PicassoCronetDownloader(CronetMemoryFetch.create(context, cacheName), networkStateProvider)

        /** A downloader over an engine the app already has. */
        fun create(engine: CronetEngine, networkStateProvider: NetworkStateProvider): PicassoCronetDownloader =
            PicassoCronetDownloader(CronetMemoryFetch(engine), networkStateProvider)

        /** Removes the disk cache that Picasso's default downloader kept. */
        fun deleteLegacyPicassoCache(context: Context) = CronetMemoryFetch.deleteLegacyPicassoCache(context)
    }
}
