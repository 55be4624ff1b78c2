package fi.selbenix.booklibraryui.download

/**
 * The class for epub3 download progress.
 */
data class Epub3LoadingState(
    val totalBytesDownloaded: Long,
    val totalExpectedByteLength: Long,
)
