package fi.selbenix.booklibraryui.playlists

/** What asking for a playlist's download did. */
sealed class DownloadStartResult {
    /** The download started or continued. */
    object Started : DownloadStartResult()

    /** A running download was stopped. */
    object Stopped : DownloadStartResult()

    /** Everything was downloaded already. */
    object Downloaded : DownloadStartResult()

    /** The playlist has no audiobook to download. */
    object AudiobookNotFoundError : DownloadStartResult()
}
