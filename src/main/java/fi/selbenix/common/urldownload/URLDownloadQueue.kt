/*
 * Runs a queue of URL downloads through Cronet, with at most maxConcurrency requests in flight at
 * once. Nearly all queue state is read and changed inside tasks posted to backgroundExecutor, and
 * the Cronet engine and request factory are also built in such a task. Each start attempt takes
 * the head of the deque, starts its request and chains another attempt. Completion reports free a
 * slot and trigger the next attempt. shutDown cancels everything, suspends until the running
 * downloads report their cancellation, then stops the engine and request executor.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import kotlinx.coroutines.asCoroutineDispatcher
import org.chromium.net.CronetEngine
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * A queue for downloading multiple URLs. Uses Cronet for downloading the actual data.
 */
class URLDownloadQueue @JvmOverloads constructor(private val name: String, context: Context, private val urlDownloadFactory: UrlDownloadFactory = defaultUrlDownloadFactory(), private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(), private val cacheConfig: CronetFactory.CacheConfig? = null) : IUrlDownloadQueue, CronetRequestCompletionListener {
    /**
     * Pending downloads; prioritized ones go to the front, others to the back, and start attempts
     * poll from the front.
     */
    private val urlDownloads = ArrayDeque<URLDownload>()
    /**
     * Downloads whose requests were started and have not yet reported completion; its size is
     * compared with maxConcurrency.
     */
    private val runningURLDownloads: MutableList<URLDownload> = ArrayList()
    /**
     * Stored by waitForCancelCompletion and resumed once by checkCancelCompletion when the waiting
     * list runs empty.
     */
    private var cancelContinuation: Continuation<Unit>? = null

    /**
     * List of downloads which are currently waiting to be able to inform the user that their downloads have been cancelled.
     */
    private var downloadsWaitingForCancel: MutableList<URLDownload>? = null

    /**
     * These three stay null until initHttpClient's background task runs; shutDown stops whichever
     * were created.
     */
    private var cronetEngine: CronetEngine? = null
    private var requestFactory: CronetRequestFactory? = null
    private var requestExecutor: ExecutorService? = null

    /**
     * Upper bound on runningURLDownloads.size; setMaxConcurrentDownloads ignores values below 1.
     */
    private var maxConcurrency = 10

    init {
        initHttpClient(context)
    }

    /**
     * Resumes at once for an empty collection; otherwise keeps a copy of the downloads and the
     * continuation, so the caller stays suspended until each listed download has reported its
     * cancellation.
     */
    internal suspend fun waitForCancelCompletion(urlDownloads: Collection<URLDownload>) {
        return suspendCoroutine { continuation ->
            if (urlDownloads.isEmpty()) {
                continuation.resume(Unit)
            } else {
                this.downloadsWaitingForCancel = urlDownloads.toMutableList()
                cancelContinuation = continuation
            }
        }
    }

    /**
     * Both lists are copied before clearing, so the cancel calls iterate over snapshots. Only the
     * running downloads are returned, since those are what shutDown waits on.
     */
    internal fun cancelDownloads(): Collection<URLDownload> {
        val queuedDownloads = ArrayList(this.urlDownloads)
        val runningDownloads = ArrayList(this.runningURLDownloads)

        urlDownloads.clear()
        runningURLDownloads.clear()
        runningDownloads.forEach {
            it.cancel()
        }

        queuedDownloads.forEach {
            it.cancel()
        }

        return runningDownloads
    }

    /**
     * Waiting on A and B: A's report leaves [B], and B's report empties the list, which is then
     * cleared and the continuation resumed. A null list also resumes any stored continuation.
     */
    private fun checkCancelCompletion(urlDownload: URLDownload) {
        if (this.downloadsWaitingForCancel?.contains(urlDownload) == true) {
            this.downloadsWaitingForCancel?.remove(urlDownload)
        }

        if (this.downloadsWaitingForCancel?.isEmpty() != false) {
            this.downloadsWaitingForCancel = null
            this.cancelContinuation?.resume(Unit)
            this.cancelContinuation = null
        }
    }

    private fun initHttpClient(context: Context) {
        backgroundExecutor.execute {
            val engine = CronetFactory.create(context, UrlDownloadQueueSettings.isCertificatePinningDisabled(), cacheConfig)
            cronetEngine = engine
            val executor = Executors.newSingleThreadExecutor()
            requestExecutor = executor
            requestFactory = CronetRequestFactory(engine, executor, this)
        }
    }

    /**
     * Add a download to the queue. Queued downloads are downloaded on a worker thread. Returns immediately.
     */
    @Synchronized
    override fun queueDownload(download: URLDownload) = queueDownload(download, prioritize = false)

    @Synchronized
    override fun queueDownload(download: URLDownload, prioritize: Boolean) {
        // The download is attached to this queue and reset before it is enqueued, then a start
        // attempt is posted.
        backgroundExecutor.execute {
            download.setQueue(this)
            download.reset()
            if (prioritize) {
                urlDownloads.addFirst(download)
            } else {
                urlDownloads.addLast(download)
            }
            startNextDownload()
        }
    }

    @Synchronized
    private fun startNextDownload() {
        backgroundExecutor.execute {
            // Nothing starts while requestFactory is null.
            requestFactory?.let { factory ->
                if (runningURLDownloads.size < maxConcurrency) {
                    val download = urlDownloads.pollFirst()

                    if (download != null) {
                        // A cancelled entry is dropped and another attempt is posted, so cancelled
                        // entries left in the deque do not stall it.
                        if (download.isCanceled)
                            startNextDownload()
                        else {
                            download.setQueue(this)
                            Log.debug("Starting download for URL: ${download.url}")

                            download.notifyListenerOnStart()

                            try {
                                // The download counts as running only after start() returns. If
                                // building or starting the request throws, the listener gets a
                                // failed completion and the slot stays free.
                                factory.request(download).start()
                                runningURLDownloads.add(download)
                            } catch (e: Exception) {
                                Log.error(e)
                                download.notifyListenerOnDownloadComplete(false, e)
                            }

                            // Chaining fills free slots: with a limit of 10 and 3 queued, three
                            // chained attempts start all three, and the fourth finds the deque
                            // empty.
                            startNextDownload()
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    override fun cancelAllDownloads() {
        backgroundExecutor.execute {
            cancelDownloads()
        }
    }

    /**
     * This only removes the download from both lists; it does not cancel the request or post a new
     * start attempt.
     */
    fun cancelDownload(download: URLDownload) {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: ${download.url}")

            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
        }
    }

    override fun onCancelCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            checkCancelCompletion(download)
        }
    }

    override fun onDownloadCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            // Frees the slot this download held so the next queued download can start.
            runningURLDownloads.remove(download)
            startNextDownload()
        }
    }

    /**
     * Add a download to the top of the queue, but first cancel any queued download that have the same URL.
     */
    @Synchronized
    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        backgroundExecutor.execute {
            // Queued entries with the same URL are only marked cancelled and stay in the deque
            // until a start attempt polls and skips them. Running downloads are not checked.
            val uncompletedDownloads = ArrayList(this.urlDownloads)
            uncompletedDownloads.forEach {
                if (it.url == download.url) {
                    it.cancel()
                }
            }
            // Enqueuing is posted as a further task, so it runs after this one finishes.
            this.queueDownload(download, prioritize = true)
        }
    }

    override fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int) {
        if (maxConcurrentDownloads < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return
        }

        maxConcurrency = maxConcurrentDownloads
    }

    override fun getUrlDownloadFactory(): UrlDownloadFactory {
        return urlDownloadFactory
    }

    /**
     * Cancels all downloads on the background executor and waits until the running ones have reported their cancellation.
     */
    suspend fun shutDown() {
        // Running on the background executor's dispatcher keeps cancellation in line with the
        // other queue tasks. The engine and request executor are shut down only after every
        // running download has reported.
        withOuterScopeContext(backgroundExecutor.asCoroutineDispatcher()) {
            val runningDownloads = cancelDownloads()
            waitForCancelCompletion(runningDownloads)
            cronetEngine?.shutdown()
            requestExecutor?.shutdown()
        }
    }

    override fun toString(): String {
        return "URLDownloadQueue{mURLDownloads=$urlDownloads, mRunningURLDownloads=$runningURLDownloads, mName='$name', mUrlDownloadFactory=$urlDownloadFactory, mMaxConcurrency=$maxConcurrency}"
    }
}
