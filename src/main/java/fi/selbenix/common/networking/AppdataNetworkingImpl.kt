/*
 * Combines one download factory and one queue behind a single object. The factory methods build
 * downloads, and the queue methods forward to a URLDownloadQueue that was given that same factory.
 * A download made here and queued here is therefore built and run with one configuration. The
 * queue's name appears in toString through the queue's own string form.
 */
package fi.selbenix.common.networking

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.urldownload.defaultUrlDownloadFactory
import java.io.File
import java.net.URL

/**
 * The app's shared networking: one [URLDownloadQueue] over its own Cronet engine, which also makes
 * the downloads it runs.
 */
class AppdataNetworkingImpl(context: Context) : AppdataNetworking {
    /**
     * One instance is shared by the queue and by the factory methods below, so downloads built by
     * either path are made the same way.
     */
    private val factory: UrlDownloadFactory = defaultUrlDownloadFactory()
    /**
     * The application context is used when there is one, so the long-lived queue does not hold on
     * to the given context, such as an activity. Otherwise the given context is used as is.
     */
    private val queue = URLDownloadQueue("Appdata networking", context.applicationContext ?: context, factory)

    override fun downloadToMemory(url: URL): URLDownload = factory.downloadToMemory(url)

    override fun downloadToFile(url: URL, file: File): URLDownload = factory.downloadToFile(url, file)

    override fun queueDownload(download: URLDownload) = queue.queueDownload(download)

    override fun queueDownload(download: URLDownload, prioritize: Boolean) = queue.queueDownload(download, prioritize)

    override fun cancelAllDownloads() = queue.cancelAllDownloads()

    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) =
        queue.prioritizeDownloadWithCancellationOfPreviousInstances(download)

    override fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int) =
        queue.setMaxConcurrentDownloads(maxConcurrentDownloads)

    /**
     * Returns this rather than factory, so callers reach the factory through this object; its
     * factory methods delegate to factory in any case.
     */
    override fun getUrlDownloadFactory(): UrlDownloadFactory = this

    override fun toString(): String = "AppdataNetworkingImpl{$queue}"
}
