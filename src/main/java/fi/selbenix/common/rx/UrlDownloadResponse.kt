package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

/**
 * The response of a completed download: its HTTP status and headers.
 */
sealed class UrlDownloadResponse(
    val statusCode: Int,
    /** Response headers; names are case-insensitive. */
    val headers: Map<String, List<String>>,
) {
    /** The first value of a response header, or null. */
    fun responseHeader(name: String): String? = headers[name]?.firstOrNull()

    /** A response whose body was kept in memory. */
    class Memory(statusCode: Int, headers: Map<String, List<String>>, val bytes: ByteArray) :
        UrlDownloadResponse(statusCode, headers) {
        companion object {
            /** The response of a finished download. */
            @JvmStatic
            fun make(download: URLDownload): Memory =
                Memory(download.httpStatusCode, download.responseHeaders, download.downloadedBytes)
        }
    }
}

/** The in-memory response under the name some callers use. */
typealias URLDownloadMemoryResponse = UrlDownloadResponse.Memory
