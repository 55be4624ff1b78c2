package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.common.Log
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Serves local files that may still be being downloaded: the stream is returned at once and
 * delivers the file as soon as it exists on disk.
 */
object NewsLocalFileResponse {
    private const val POLL_INTERVAL_MILLIS = 100L

    object Factory {
        /** A web view response of the file at [path], streamed once the file exists. */
        fun create(
            path: String,
            mimeType: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ): WebResourceResponse =
            WebResourceResponse(mimeType, null, createFileWaitingInputStream(path, executor, callbackExecutor))

        /**
         * A stream of the file at [path]: [executor] looks for the file every 100 ms until it
         * exists (the stream then reads it, handed over on [callbackExecutor]) or the stream's
         * wait runs out (the stream is then empty).
         */
        fun createFileWaitingInputStream(
            path: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ): InputStream {
            val stream = BlockingFileInputStream()
            val file = File(path)
            val deadline = System.currentTimeMillis() + BlockingFileInputStream.DEFAULT_TIMEOUT_MILLIS
            val check = object : Runnable {
                override fun run() {
                    when {
                        file.isFile -> callbackExecutor.execute { stream.fileIsAvailable(file) }
                        System.currentTimeMillis() >= deadline -> {
                            Log.warn("Local file did not appear: $path")
                            callbackExecutor.execute { stream.noContent() }
                        }
                        else -> executor.schedule(this, POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                    }
                }
            }
            executor.execute(check)
            return stream
        }
    }
}
