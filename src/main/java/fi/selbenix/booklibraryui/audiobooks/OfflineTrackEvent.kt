package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

/** What happens to a track's offline copy. Download ids are track guid strings. */
sealed class OfflineTrackEvent {
    abstract val trackGuid: Guid

    data class Queued(override val trackGuid: Guid) : OfflineTrackEvent()

    /** [percent] is 0..100, or a negative value when the size is not known yet. */
    data class Progress(override val trackGuid: Guid, val percent: Float, val bytesDownloaded: Long) : OfflineTrackEvent()

    data class Downloaded(override val trackGuid: Guid) : OfflineTrackEvent()

    data class DownloadFailed(override val trackGuid: Guid, val error: Throwable?) : OfflineTrackEvent()

    data class Deleted(override val trackGuid: Guid) : OfflineTrackEvent()
}
