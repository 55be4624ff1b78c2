package fi.selbenix.maggio.library.news

import java.io.InputStream

/**
 * The outcome of one request to the remote articles service.
 */
sealed class NewsNetworkingResult {
    /** The body, ready to be streamed to the web view, with its MIME type. */
    class Ok(val mimeType: String, val content: InputStream) : NewsNetworkingResult()

    /** The server answered with a status other than 2xx. */
    class HttpError(val statusCode: Int) : NewsNetworkingResult()

    /** No answer: connection failure, timeout, cancel. */
    class DownloadError(val error: Exception) : NewsNetworkingResult()

    /** The request could not be made or the answer could not be used. */
    class ContentError(val message: String) : NewsNetworkingResult()
}
