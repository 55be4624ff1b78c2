/*
 * Maps each DownloadManager change to an OfflineTrackEvent on the shared publisher, keyed by the
 * guid parsed from the download request id. Changes whose id does not parse as a guid publish
 * nothing and leave polling as it is. After a change or removal, updatePolling starts the
 * one-second poll if a download is running and none is polling yet, and stops it when none runs.
 * progressPolling is the only state.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Turns media3 download changes into [OfflineTrackEvent]s. The DownloadManager reports state
 * changes only, so while downloads run their progress is polled once a second on [scheduler].
 */
internal class DownloadListener(
    private val publisher: PublishSubject<OfflineTrackEvent>,
    private val scheduler: Scheduler,
) : DownloadManager.Listener {
    /**
     * Null whenever no poll runs; being non-null keeps a second interval from starting.
     */
    private var progressPolling: Disposable? = null

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        val guid = Guid.newGuid(download.request.id) ?: return
        when (download.state) {
            Download.STATE_COMPLETED -> publisher.onNext(OfflineTrackEvent.Downloaded(guid))
            Download.STATE_FAILED -> publisher.onNext(OfflineTrackEvent.DownloadFailed(guid, finalException))
            Download.STATE_DOWNLOADING -> publishProgress(download)
            else -> Unit
        }
        // Runs after each handled state, so a newly started download begins polling and the last
        // one to finish or fail stops it.
        updatePolling(downloadManager)
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        updatePolling(downloadManager)
    }

    private fun updatePolling(downloadManager: DownloadManager) {
        // One download in STATE_DOWNLOADING is enough, e.g. one downloading and one queued gives
        // true.
        val running = downloadManager.currentDownloads.any { it.state == Download.STATE_DOWNLOADING }
        if (running && progressPolling == null) {
            progressPolling = Observable.interval(1, TimeUnit.SECONDS, scheduler)
                .subscribe {
                    val downloading = downloadManager.currentDownloads.filter { it.state == Download.STATE_DOWNLOADING }
                    downloading.forEach(::publishProgress)
                    // The poll also ends itself when it finds nothing downloading, even before a
                    // callback reports it.
                    if (downloading.isEmpty()) stopPolling()
                }
        } else if (!running) {
            stopPolling()
        }
    }

    private fun stopPolling() {
        progressPolling?.dispose()
        progressPolling = null
    }

    private fun publishProgress(download: Download) {
        val guid = Guid.newGuid(download.request.id) ?: return
        publisher.onNext(OfflineTrackEvent.Progress(guid, download.percentDownloaded, download.bytesDownloaded))
    }
}
