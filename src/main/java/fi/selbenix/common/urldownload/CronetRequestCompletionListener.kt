package fi.selbenix.common.urldownload

/**
 * Hears when a Cronet request made for a download has ended.
 */
interface CronetRequestCompletionListener {
    /** The download's request ended: succeeded, failed or canceled. */
    fun onDownloadCompleted(download: URLDownload)

    /** A canceled download has stopped. */
    fun onCancelCompleted(download: URLDownload)
}
