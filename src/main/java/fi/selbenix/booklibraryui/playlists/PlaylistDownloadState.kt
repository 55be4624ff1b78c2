package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.audiobooks.Audiobook

/** How much of a playlist is on the device, and the progress of a running download (null when none runs). */
data class PlaylistDownloadState(
    val diskState: Audiobook.DiskState,
    val loadingState: Audiobook.LoadingState?,
)
