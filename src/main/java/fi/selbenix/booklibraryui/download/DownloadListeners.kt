/*
 * Passes the progress, success, stop and failure events of three download sources to a
 * BookDownload.Listener: an EPUB Book's loading callbacks, a coroutine job that runs an
 * Epub3DownloadSession, and an Editions download listener. On success, each adapter calls
 * onChangedPresentationState before onDownloadCompleted. Every failure maps to
 * FailureReason.BookDownloadFailed. The EPUB3 and edition paths also store their loading state on
 * the BookDownload and clear it when the download ends, so readers of that state see null once it
 * is over.
 */
package fi.selbenix.booklibraryui.download

import fi.selbenix.booklibraryui.books.Book
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.epub3.Epub3Library
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Passes the download events of the EPUB [book] on to the [listener] of its [BookDownload]. */
internal fun epubStateListener(book: Book, listener: BookDownload.Listener): Book.Listener = object : Book.Listener {
    override fun onLoadingStateChanged(book: Book) = listener.onDownloadProgress()

    override fun onLoadingSucceeded(book: Book) {
        // The book can be opened now.
        listener.onChangedPresentationState()
        listener.onDownloadCompleted()
    }

    override fun onLoadingStopped(book: Book) = listener.onDownloadStopped()

    override fun onLoadingFailed(book: Book, error: Throwable) {
        Log.warn { "EPUB ${book.guid} failed to load: $error" }
        listener.onDownloadFailed(FailureReason.BookDownloadFailed)
    }
}

/**
 * The job that downloads the EPUB3 title [guid] from [url] into [library] for [download] (which
 * holds the session, so it can cancel it, and the progress) and tells [listener] how it went.
 */
internal fun epub3DownloadJob(
    library: Epub3Library,
    guid: Guid,
    url: URL,
    info: DownloadInfo,
    download: BookDownload,
    listener: BookDownload.Listener,
): suspend CoroutineScope.() -> Unit = {
    val session = library.downloadSession(guid, url)
    download.downloadingEpub3 = session
    listener.onDownloadDidStart(session)
    try {
        // This suspends until the file is in place and throws CancellationException or IOException
        // otherwise, so the lines after it run only on success.
        session.download { state ->
            download.epub3LoadingState = state
            listener.onDownloadProgress()
        }
        Log.debug { "EPUB3 $guid version ${info.version} downloaded" }
        // The state is cleared before the listener is told, so a completed download shows no
        // leftover progress.
        download.epub3LoadingState = null
        listener.onChangedPresentationState()
        listener.onDownloadCompleted()
    } catch (e: CancellationException) {
        // The CancellationException is caught, so a cancelled job reports a stop rather than a
        // failure.
        listener.onDownloadStopped()
    } catch (e: IOException) {
        Log.warn { "EPUB3 $guid failed to load: $e" }
        listener.onDownloadFailed(FailureReason.BookDownloadFailed)
    } finally {
        // This block runs on every exit, including other exception types, which still propagate
        // after it.
        download.epub3LoadingState = null
        // Another job may have replaced downloadingEpub3 in the meantime, so the field is cleared
        // only while it still holds this session.
        if (download.downloadingEpub3 === session) download.downloadingEpub3 = null
    }
}

/** Passes the events of an Editions issue download on to the [listener] of its [download]. */
internal fun downloadEditionListener(listener: BookDownload.Listener, download: BookDownload) =
    object : EditionPresenter.DownloadListener {
        override fun onProgress(edition: Edition, downloadedBytes: Long, expectedTotalBytes: Long) {
            // The fraction runs from 0 to 1, e.g. 512 of 2048 bytes gives 0.25. An unknown or zero
            // total stays at 0 to avoid dividing by it.
            val progress = if (expectedTotalBytes > 0) downloadedBytes.toFloat() / expectedTotalBytes else 0f
            // The name is fully qualified because the imported Edition is the editions type, not
            // this one.
            download.editionLoadingState = fi.selbenix.booklibraryui.Edition.LoadingState(progress, downloadedBytes, expectedTotalBytes, false)
            listener.onDownloadProgress()
        }

        override fun onCompleted(edition: Edition) {
            download.editionLoadingState = null
            listener.onChangedPresentationState()
            listener.onDownloadCompleted()
        }

        override fun onFailed(edition: Edition, error: Throwable?) {
            Log.warn { "Edition ${edition.id} failed to load: $error" }
            download.editionLoadingState = null
            listener.onDownloadFailed(FailureReason.BookDownloadFailed)
        }

        override fun onCancelled(edition: Edition) {
            download.editionLoadingState = null
            listener.onDownloadStopped()
        }
    }
