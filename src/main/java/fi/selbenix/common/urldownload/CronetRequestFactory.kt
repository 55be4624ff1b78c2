package fi.selbenix.common.urldownload

import org.chromium.net.CronetEngine
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import java.util.concurrent.Executor

/**
 * Builds the Cronet request of a download: method, headers, body and cache use come from the
 * download, and the request's callbacks run on [executor] and feed the download.
 */
class CronetRequestFactory(
    private val engine: CronetEngine,
    private val executor: Executor,
    private val completionListener: CronetRequestCompletionListener,
) {
    /** A request for [download], ready to be started. */
    fun request(download: URLDownload): UrlRequest {
        val callback = download.newRequestCallback(this, completionListener)
        val builder = engine.newUrlRequestBuilder(download.url.toString(), callback, executor)
            .setHttpMethod(download.requestMethod.name)
        val headers = download.requestHeaders
        for ((name, value) in headers) {
            builder.addHeader(name, value)
        }
        if (!download.useCache) {
            builder.disableCache()
        }
        download.bytesToUpload?.let { body ->
            // Cronet refuses a request body without a Content-Type.
            if (headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                builder.addHeader("Content-Type", "application/octet-stream")
            }
            builder.setUploadDataProvider(UploadDataProviders.create(body), executor)
        }
        val request = builder.build()
        download.attachRequest(request, completionListener)
        return request
    }
}
