package fi.selbenix.booklibraryui.epub3

import fi.selbenix.booklibraryui.download.Epub3LoadingState
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One download of the EPUB3 title [guid] from [url] into [target] (through a temporary file
 * beside it, so a stopped download leaves no half file). Made by [Epub3Library.downloadSession];
 * [cancel] stops it. Used on the main thread.
 */
class Epub3DownloadSession internal constructor(
    val guid: Guid,
    private val url: URL,
    private val target: File,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val onEnd: (session: Epub3DownloadSession, success: Boolean) -> Unit,
) {
    private var download: URLDownload? = null
    private var isCancelled = false

    /** How much of the file is on the device; null until the download has started. */
    var loadingState: Epub3LoadingState? = null
        private set

    /**
     * Downloads the file, telling [onProgress] of each part that arrives. Throws an IOException when
     * the download fails and a CancellationException when it was cancelled.
     */
    suspend fun download(onProgress: (Epub3LoadingState) -> Unit) {
        val temp = File(target.parentFile, "${target.name}.${UUID.randomUUID()}.download")
        try {
            suspendCancellableCoroutine { continuation ->
                if (isCancelled) {
                    continuation.resumeWithException(CancellationException("Download of $guid cancelled"))
                    return@suspendCancellableCoroutine
                }
                val download = downloadFactory.downloadToFile(url, temp)
                this.download = download
                loadingState = Epub3LoadingState(0, -1)
                download.listener = object : URLDownload.Listener() {
                    override fun onProgress(download: URLDownload, receivedBytes: Long, expectedBytes: Long) {
                        Epub3LoadingState(receivedBytes, expectedBytes).also {
                            loadingState = it
                            onProgress(it)
                        }
                    }

                    override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                        val status = download.httpStatusCode
                        when {
                            isCancelled -> continuation.resumeWithException(CancellationException("Download of $guid cancelled"))
                            !success || status / 100 != 2 -> continuation.resumeWithException(exception as? IOException ?: IOException("HTTP status $status for $url"))
                            !temp.renameTo(target) -> continuation.resumeWithException(IOException("Cannot move $temp to $target"))
                            else -> continuation.resume(Unit)
                        }
                    }
                }
                continuation.invokeOnCancellation { download.cancel() }
                downloadQueue.queueDownload(download)
            }
            onEnd(this, true)
        } catch (e: Throwable) {
            temp.delete()
            onEnd(this, false)
            throw e
        } finally {
            download = null
            loadingState = null
        }
    }

    fun cancel() {
        isCancelled = true
        download?.cancel()
    }
}
