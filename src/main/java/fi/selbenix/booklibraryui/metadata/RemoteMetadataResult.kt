package fi.selbenix.booklibraryui.metadata

/** The outcome of asking the server for metadata. */
sealed class RemoteMetadataResult {
    data class Success(val downloadResult: MultiMetadataDownloadResult) : RemoteMetadataResult()
    data class Failure(val error: Throwable) : RemoteMetadataResult()
}
