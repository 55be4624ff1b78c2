package fi.selbenix.booklibraryui.download

import com.google.gson.JsonParseException
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.UUID

/**
 * Reads the answer to one download info request of [bookDownloadInfoDownload] for the item [guid]
 * and tells [listener]: the parsed [DownloadInfo] (with the [accessTokenString] the request sent),
 * or why it failed. A 401 to a request not yet marked as protected content goes through the
 * access check once (is there a token for the item?), which repeats the request as protected
 * content; a 401 after that, or a 403, means the user may not have the item.
 */
internal class PerformDownloadListener(
    private val listener: BookDownloadInfoDownload.Listener,
    private val guid: UUID,
    private val bookDownloadInfoDownload: BookDownloadInfoDownload,
    private val accessTokenString: String?,
    private val isProtectedContent: Boolean,
    private val url: URL,
) : URLDownload.Listener() {
    override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
        if (!success) {
            Log.debug { "Download info request failed: $url $exception" }
            listener.onDownloadFailed(FailureReason.Network)
            return
        }
        val status = download.httpStatusCode
        when {
            status / 100 == 2 -> onInfoReceived(download.responseAsUTF8String)
            status == 401 && !isProtectedContent -> bookDownloadInfoDownload.checkAccess(
                url,
                accessTokenString,
                guid,
                TokenProvider.RequestReason.NoToken(guid),
                listener,
            )
            status == 401 -> listener.onDownloadFailed(FailureReason.NoAccess)
            status == 403 -> listener.onDownloadFailed(FailureReason.NoEntitlements)
            status == 404 -> listener.onDownloadFailed(FailureReason.NotFound)
            else -> {
                Log.warn { "Download info of $guid: HTTP status $status" }
                listener.onDownloadFailed(FailureReason.BookDownloadFailed)
            }
        }
    }

    private fun onInfoReceived(json: String) {
        val info = try {
            bookDownloadInfoDownload.gson.fromJson(json, DownloadInfo::class.java)
        } catch (e: JsonParseException) {
            Log.warn(e)
            null
        }
        if (info == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Invalid download info for $guid"))
            return
        }
        listener.onDownloadCompleted(info, accessTokenString)
    }
}
