package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * What to download: the request a [UrlSingleFactory] (or the coroutine URLAsyncFactory) turns into
 * a [URLDownload].
 *
 * @property useCache whether the engine's HTTP cache may answer the request.
 * @property timeoutInMilliseconds the time allowed for the whole download; null keeps the
 * download's own time-outs only.
 * @property chain whether the request continues work the user is waiting for: it is then queued
 * ahead of the downloads already waiting.
 */
class UrlDownloadRequest @JvmOverloads constructor(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val bytesToUpload: ByteArray? = null,
    val useCache: Boolean = false,
    val contentType: ContentType? = null,
    val timeoutInMilliseconds: Long? = null,
    val chain: Boolean = false,
) {
    override fun toString(): String = "UrlDownloadRequest(${method.name} $url)"
}

/** The same request type under the name some callers use. */
typealias URLDownloadRequest = UrlDownloadRequest
