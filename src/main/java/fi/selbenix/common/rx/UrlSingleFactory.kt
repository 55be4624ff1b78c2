package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs [UrlDownloadRequest]s on a download queue as RxJava Singles.
 */
class UrlSingleFactory private constructor(private val queue: IUrlDownloadQueue) {

    /**
     * A Single that, when subscribed, queues the request and emits its response, whatever the HTTP
     * status. A download that gets no response fails with [DownloadError]. Disposing cancels the
     * download.
     */
    fun makeMemorySingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.Memory> =
        Single.create { emitter ->
            val download = queue.urlDownloadFactory.downloadToMemory(request.url)
            download.requestMethod = request.method
            request.headers?.forEach { (name, value) -> download.setRequestHeader(name, value) }
            request.contentType?.let { download.setContentType(it) }
            request.bytesToUpload?.let { download.bytesToUpload = it }
            request.timeoutInMilliseconds?.let { download.callTimeout = it.toInt() }
            download.useCache = request.useCache
            val finished = AtomicBoolean(false)
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    finished.set(true)
                    if (success) {
                        if (!emitter.isDisposed) {
                            emitter.onSuccess(UrlDownloadResponse.Memory.make(download))
                        }
                    } else {
                        emitter.tryOnError(DownloadError(request.url, exception))
                    }
                }
            }
            // A finished download has nothing left to cancel.
            emitter.setCancellable { if (!finished.get()) download.cancel() }
            queue.queueDownload(download, request.chain)
        }

    companion object {
        @JvmStatic
        fun make(queue: IUrlDownloadQueue): UrlSingleFactory = UrlSingleFactory(queue)
    }
}

/** The same factory under the name some callers use. */
typealias URLSingleFactory = UrlSingleFactory
