package fi.selbenix.booklibraryui

import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.DownloadError
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single

/**
 * Runs a download that needs the user's access token: the token is asked from the [tokenProvider]
 * for the given trigger, sent as a bearer token, and the download is run on the [downloadQueue].
 * A 2xx or 304 answer succeeds with the finished download; no token fails with [NoTokenException],
 * any other HTTP status with [UnknownException].
 */
class TokenProviderDownload(
    private val tokenProvider: TokenProvider,
    private val downloadQueue: IUrlDownloadQueue,
) {
    class NoTokenException : Exception("No access token available")

    class UnknownException(val httpStatusCode: Int, url: String) :
        Exception("Request failed with HTTP status $httpStatusCode: $url")

    fun perform(
        createDownload: () -> URLDownload,
        trigger: TokenProvider.TokenRequestTrigger,
    ): Single<URLDownload> =
        tokenProvider.token(TokenProvider.RequestReason.NoToken(), trigger).flatMap { token ->
            val value = token.value ?: return@flatMap Single.error<URLDownload>(NoTokenException())
            run(createDownload().apply { bearerToken = value })
        }

    private fun run(download: URLDownload): Single<URLDownload> = Single.create { emitter ->
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val status = download.httpStatusCode
                when {
                    !success -> emitter.tryOnError(DownloadError(download.url, exception))
                    status / 100 == 2 || status == 304 -> if (!emitter.isDisposed) emitter.onSuccess(download)
                    else -> emitter.tryOnError(UnknownException(status, download.url.toString()))
                }
            }
        }
        downloadQueue.queueDownload(download)
    }
}
