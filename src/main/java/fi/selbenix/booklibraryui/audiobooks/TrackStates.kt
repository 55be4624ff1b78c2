package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadIndex
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable

/**
 * The offline state of every track: the last offline track event seen for it, else what the
 * persisted download index holds (download ids are track guid strings).
 */
class TrackStates internal constructor(
    private val downloadIndex: DownloadIndex,
    offlineTrackEvents: Observable<OfflineTrackEvent>,
) {
    private val states = java.util.concurrent.ConcurrentHashMap<Guid, TrackState>()

    /** The offline track events, after they have updated the states. */
    val events: Observable<OfflineTrackEvent> = offlineTrackEvents
        .doOnNext { states[it.trackGuid] = stateOf(it) }
        .share()

    init {
        // Keeps the states current even when nobody follows a download's progress.
        events.subscribe()
    }

    fun state(guid: Guid): TrackState =
        states[guid] ?: stateOf(downloadIndex.getDownload(guid.toString())).also { states[guid] = it }

    private fun stateOf(event: OfflineTrackEvent): TrackState = when (event) {
        is OfflineTrackEvent.Queued -> TrackState.Queued
        is OfflineTrackEvent.Progress -> TrackState.Downloading(event.percent)
        is OfflineTrackEvent.Downloaded -> TrackState.Downloaded
        is OfflineTrackEvent.DownloadFailed -> TrackState.Failed(event.error)
        is OfflineTrackEvent.Deleted -> TrackState.NotDownloaded
    }

    private fun stateOf(download: Download?): TrackState = when (download?.state) {
        null, Download.STATE_REMOVING -> TrackState.NotDownloaded
        Download.STATE_COMPLETED -> TrackState.Downloaded
        Download.STATE_FAILED -> TrackState.Failed(null)
        Download.STATE_DOWNLOADING -> TrackState.Downloading(download.percentDownloaded)
        else -> TrackState.Queued
    }
}
