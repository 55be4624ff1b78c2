/*
 * Runs Coil's image requests over a Cronet fetch that holds the whole response in memory. A
 * request first checks connectivity, then copies the body and headers into plain values, suspends
 * until the fetch calls back, and finally wraps the result as Coil's response for the caller's
 * block.
 */
package fi.selbenix.common

import android.content.Context
import coil3.network.NetworkClient
import coil3.network.NetworkHeaders
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.NetworkResponseBody
import fi.selbenix.common.networking.NetworkStateProvider
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.Buffer
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Coil's network client over Cronet. Without a connection a request fails at once, so that Coil
 * falls back on what it has cached.
 */
class CoilCronetNetworkClient private constructor(
    private val fetch: CronetMemoryFetch,
    private val networkStateProvider: NetworkStateProvider,
) : NetworkClient {

    /**
     * Returns whatever the block makes of the response, whose body is already fully in memory, and
     * any HTTP status code is passed on for Coil to judge.
     */
    override suspend fun <T> executeRequest(
        request: NetworkRequest,
        block: suspend (response: NetworkResponse) -> T,
    ): T {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            throw IOException("No internet connection: ${request.url}")
        }
        // The streaming body is drained into a byte array because the fetch only takes a complete
        // byte array, or null when there is no body.
        val body = request.body?.let { requestBody ->
            val buffer = Buffer()
            requestBody.writeTo(buffer)
            buffer.readByteArray()
        }
        // A header with several values becomes one pair for each value, for example Accept with
        // two values gives two Accept pairs.
        val headers = request.headers.asMap().flatMap { (name, values) -> values.map { name to it } }
        // The fetch calls back exactly once, so the continuation is resumed once, with the
        // response or with the error it reported.
        val response = suspendCancellableCoroutine { continuation ->
            val urlRequest = fetch.start(request.url, request.method, headers, body, useCache = true) { response, error ->
                if (response != null) {
                    continuation.resume(response)
                } else {
                    continuation.resumeWithException(error ?: IOException("Request failed: ${request.url}"))
                }
            }
            // Cancelling the coroutine cancels the Cronet request, so it does not keep downloading
            // for a result nobody waits for.
            continuation.invokeOnCancellation { urlRequest.cancel() }
        }
        val responseHeaders = NetworkHeaders.Builder().apply {
            response.headers.forEach { add(it.key, it.value) }
        }.build()
        // useCache is true above, so the response may come from Cronet's HTTP cache rather than
        // the network.
        return block(
            NetworkResponse(
                code = response.statusCode,
                requestMillis = response.requestMillis,
                responseMillis = response.responseMillis,
                headers = responseHeaders,
                body = NetworkResponseBody(Buffer().write(response.body)),
                delegate = null,
            )
        )
    }

    companion object {
        /** A client over its own Cronet engine, with its HTTP cache in the folder [cacheName]. */
        fun create(context: Context, networkStateProvider: NetworkStateProvider, cacheName: String): CoilCronetNetworkClient =
            CoilCronetNetworkClient(CronetMemoryFetch.create(context, cacheName), networkStateProvider)

        /** Removes the disk cache of the Picasso loader this client replaces. */
        fun deleteLegacyPicassoCache(context: Context) = CronetMemoryFetch.deleteLegacyPicassoCache(context)
    }
}
