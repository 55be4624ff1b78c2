package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/**
 * Makes downloads that a [IUrlDownloadQueue] can run.
 */
interface UrlDownloadFactory {
    /** A download that keeps the response body in memory. */
    fun downloadToMemory(url: URL): URLDownload

    /** A download that writes a successful (2xx) response body to [file]. */
    fun downloadToFile(url: URL, file: File): URLDownload
}
