package fi.selbenix.common.rx

import java.net.URL

/**
 * A download that got no response: the connection failed, timed out or was canceled. [cause] tells
 * why.
 */
class DownloadError(val url: URL, cause: Throwable?) :
    Exception("Download failed: $url" + (cause?.message?.let { " - $it" } ?: ""), cause)
