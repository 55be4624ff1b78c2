/*
 * Turns protected audio URLs into playable URLs. Each URL is downloaded into memory through the
 * download queue, with a bearer token when one is available. Responses with status 200 to 399 are
 * parsed as JSON into ProtectedUrlResponse. Any other status, a null parse result or a parse
 * exception becomes an AudiobooksError.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single

import java.net.URL

import kotlin.text.Charsets

class ProtectedUrlFetch(
    private val tokenProvider: TokenProvider,
    downloadQueue: IUrlDownloadQueue,
) {
    private val urlSingleFactory = URLSingleFactory.make(downloadQueue)
    private val gson = GsonProvider.defaultGson

    /**
     * Requests a token for protected audio, then resolves a single URL with caching on. If the
     * token value is null, the request is sent without an Authorization header.
     */
    fun protectedUrl(url: URL): Single<URL> =
        tokenProvider
            .token(
                reason = TokenProvider.RequestReason.NoToken(),
                trigger = TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO
            )
            .flatMap { tokenOptional ->
                protectedUrls(listOf(url), tokenOptional.value, useCache = true)
            }
            .map { it.first() }

    /**
     * Runs one request per URL and zips the results, so the output keeps the input order and a
     * single failing URL fails the whole list.
     */
    fun protectedUrls(urls: List<URL>, token: String?, useCache: Boolean = false): Single<List<URL>> =
        Single.zip(
            urls.map { url ->
                urlSingleFactory.makeMemorySingle(
                    request = URLDownloadRequest(
                        url = url,
                        headers = token?.let { mapOf("Authorization" to "Bearer $it") },
                        useCache = useCache,
                    )
                ).flatMap { response ->
                    if (response.statusCode in 200..399) {
                        try {
                            val rawResponse = response.bytes.toString(Charsets.UTF_8)
                            val urlResponse =
                                gson.fromJson(rawResponse, ProtectedUrlResponse::class.java)
                            // Gson returns null for an empty body, which is reported as
                            // BadResponse together with the raw text.
                            urlResponse?.let { Single.just(it.url) }
                                ?: Single.error(
                                    AudiobooksError.BadResponse(url, rawResponse, response.statusCode)
                                )
                        } catch (e: Exception) {
                            Single.error(
                                AudiobooksError.BadResponse(
                                    url, response.bytes.toString(Charsets.UTF_8), response.statusCode, e
                                )
                            )
                        }
                    } else {
                        Single.error(
                            AudiobooksError.BadHttpStatus(url, response.statusCode)
                        )
                    }
                }
            }
        ) { array ->
            array.mapTo(ArrayList(array.size), transform = { it as URL })
        }
}
