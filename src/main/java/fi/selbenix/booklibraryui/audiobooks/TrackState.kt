/*
 * Downloading carries a percent and Failed an error, which may be null; the other three are
 * singletons.
 */
package fi.selbenix.booklibraryui.audiobooks

/** Where a track's offline copy stands. */
sealed class TrackState {
    object NotDownloaded : TrackState()
    object Queued : TrackState()
    data class Downloading(val percent: Float) : TrackState()
    object Downloaded : TrackState()
    data class Failed(val error: Throwable?) : TrackState()
}
