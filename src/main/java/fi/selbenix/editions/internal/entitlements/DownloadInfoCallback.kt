package fi.selbenix.editions.internal.entitlements

/** Receives the result of a download-info request: the info, or the exception and error. */
fun interface DownloadInfoCallback {
    fun completion(downloadInfo: DistDownloadInfo?, exception: Exception?, error: DistDownloadInfoNetworkGateway.Error?)
}
