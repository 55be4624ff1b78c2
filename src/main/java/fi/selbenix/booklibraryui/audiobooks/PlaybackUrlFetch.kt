/*
 * Turns audio content URLs into playable audio URLs by downloading a JSON document for each one
 * and reading its url field. Each request is a memory single made from the given download queue,
 * with a Bearer authorization header when a token is present. HTTP and parsing failures become
 * AudiobooksError values, and the results for all URLs are zipped back into a list.
 */
package fi.selbenix.booklibraryui.audiobooks

import com.google.gson.Gson
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.unsafeCast
import fi.selbenix.rxjava.Single
import java.net.URL

/**
 * Allows fetching playback urls for tracks. Given a unique url for the audio content, this instance
 * will fetch the actual audio URL from the JSON response.
 */
class PlaybackUrlFetch(downloadQueue: IUrlDownloadQueue) {
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val gson = GsonProvider.defaultGson

    fun playbackUrl(url: URL, accessToken: String?): Single<URL> {
        // Passes chain as true, unlike the batch default, and unwraps the one-element result list.
        return playbackUrls(listOf(url), accessToken, true).map { it[0] }
    }

    fun playbackUrls(urls: List<URL>, accessToken: String?, chain: Boolean = false): Single<List<URL>> {
        val singles = urls.map { url ->
            return@map urlSingleFactory.makeMemorySingle(
                UrlDownloadRequest(
                    url = url,
                    headers = accessToken?.let { mapOf("Authorization" to "Bearer $accessToken") },
                    chain = chain
                )
            ).flatMap jsonParse@{ response ->
                return@jsonParse if (response.statusCode in 200..399) try {
                    val playbackConfig = gson.fromJson(String(response.bytes), PlaybackUrlResponse::class.java)
                    // Gson returns null for an empty body, so that case also becomes BadResponse,
                    // carrying the body text and status.
                    if (playbackConfig != null) Single.just(playbackConfig.url) else Single.error(AudiobooksError.BadResponse(url, String(response.bytes), response.statusCode))
                } catch (e: Exception) {
                    Single.error<URL>(AudiobooksError.BadResponse(url, String(response.bytes), response.statusCode, e))
                } else Single.error<URL>(AudiobooksError.BadHttpStatus(url, response.statusCode))
            }
        }
        // The list keeps the input order, and a failure of any single request fails the whole
        // zipped result.
        return Single.zip<URL, List<URL>>(singles) { array -> array.map { it.unsafeCast<URL>() } }
    }
}
