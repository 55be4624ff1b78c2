package fi.selbenix.booklibraryui.fragments.details

import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import kotlin.math.roundToInt

/**
 * Drives the header's download progress bar from the item's library entries. While downloads run,
 * the bar shows their average progress and never moves back (a second part starting later, e.g.
 * the audio after the text, does not make it jump); it is indeterminate while no download reports
 * a size. Whether the bar is shown at all is decided by the caller.
 */
internal class DownloadProgressTracker {
    private var trackedGuid: Guid? = null
    private var shownProgress = 0

    fun updateDownloadProgress(
        header: BooklibraryuiDetailCoverHeaderBinding,
        metadata: Metadata,
        libraryEntries: Map<Guid, BookLibraryEntry>
    ) {
        val progressBar = header.booklibraryuiDetailSecondaryProgress
        val downloading = libraryEntries.values.filter { it.isAnythingDownloading() }

        if (trackedGuid != metadata.guid || downloading.isEmpty()) {
            trackedGuid = metadata.guid
            shownProgress = 0
        }
        if (downloading.isEmpty()) {
            progressBar.isIndeterminate = false
            progressBar.progress = 0
            return
        }

        val fractions = downloading.mapNotNull { it.downloadProgress }
        if (fractions.isEmpty()) {
            progressBar.isIndeterminate = true
            return
        }
        val progress = (fractions.sum() / downloading.size * progressBar.max).roundToInt()
        shownProgress = maxOf(shownProgress, progress.coerceIn(0, progressBar.max))
        progressBar.isIndeterminate = false
        progressBar.progress = shownProgress
    }
}
