/*
 * Wraps the callback-based URL download queue in a suspend function that returns the whole
 * response in memory. makeMemory copies the method, headers, content type, upload bytes and
 * timeout from the request onto a new download. It then attaches a listener that resumes the
 * coroutine on completion and queues the download. Cancelling the coroutine cancels the download.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType

import java.net.URL

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

public class URLAsyncFactory(private val queue: IUrlDownloadQueue) {

    public suspend fun makeMemory(request: URLDownloadRequest): URLDownloadMemoryResponse =
        suspendCancellableCoroutine { continuation ->
            val download = queue.urlDownloadFactory.downloadToMemory(request.url)
            download.requestMethod = request.method
            if (request.headers != null) {
                for ((key, value) in request.headers) {
                    download.setRequestHeader(key, value)
                }
            }
            request.contentType?.let {
                download.setContentType(it)
            }
            if (request.bytesToUpload != null) {
                download.bytesToUpload = request.bytesToUpload
            }
            if (request.timeoutInMilliseconds != null) {
                download.setCallTimeout(request.timeoutInMilliseconds.toInt())
            }

            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    // After cancellation the continuation is not resumed, because
                    // invokeOnCancellation has already cancelled the download.
                    if (!continuation.isCancelled) {
                        // A failure resumes with a new generic Exception that carries the URL and
                        // the cause's message, not the cause itself.
                        if (success)
                            continuation.resume(URLDownloadMemoryResponse.make(download))
                        else
                            continuation.resumeWithException(Exception("Download failed: ${request.url} - ${exception?.localizedMessage}"))
                    }
                }
            }
            // Registered before queueing, so a cancellation at any point after the download is
            // queued also cancels it.
            continuation.invokeOnCancellation { download.cancel() }
            queue.queueDownload(download)
        }

    /**
     * Builds a default request from a string. A malformed string throws MalformedURLException
     * before any download is created.
     */
    public suspend fun makeMemory(s: String): URLDownloadMemoryResponse = makeMemory(URLDownloadRequest(URL(s)))
}
