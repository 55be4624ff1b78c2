package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

/** How the download of an item's tracks goes, as [TrackStore.progress] reports it. */
sealed class DownloadProgress {
    object Waiting : DownloadProgress()
    data class Progress(val bytesDownloaded: Long, val bytesExpected: Long) : DownloadProgress()
    data class TrackDownloaded(val trackGuid: Guid) : DownloadProgress()
    object AllTracksDownloaded : DownloadProgress()
    data class DownloadFailed(val error: Throwable) : DownloadProgress()
}
