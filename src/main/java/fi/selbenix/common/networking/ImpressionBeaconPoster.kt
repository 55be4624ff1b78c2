/*
 * Sends one POST per beacon string through the given queue and returns at once, without waiting
 * for any of them to finish.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

/**
 * Reports impressions: each beacon URL gets an empty POST through the download queue. Beacons are
 * fire-and-forget; failures are only logged.
 */
class ImpressionBeaconPoster(private val downloadQueue: IUrlDownloadQueue) {

    fun postToBeacons(beacons: List<String>) {
        for (beacon in beacons) {
            // Strings that getUrlFromString turns into null are skipped; the remaining beacons are
            // still posted.
            val url = URLDownload.getUrlFromString(beacon) ?: continue
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            download.requestMethod = URLDownload.RequestMethod.POST
            // Turned off so that the engine's HTTP cache cannot answer in place of the server.
            download.useCache = false
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    // A completed download with a non-2xx status also counts as failed; for
                    // example, 404 / 100 = 4 is not 2.
                    if (!success || download.httpStatusCode / 100 != 2) {
                        Log.warn { "Impression beacon failed (HTTP ${download.httpStatusCode}): $beacon ${exception ?: ""}" }
                    }
                }
            }
            downloadQueue.queueDownload(download)
        }
    }
}
