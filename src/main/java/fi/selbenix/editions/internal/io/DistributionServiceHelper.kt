/*
 * Builds URLDownloads for app-config, preview-config, authentication and issues-list requests,
 * attaches the caller's callback, queues each on downloadQueue and returns it as a Cancelable.
 * Every download is made through the helpers in DistributionServiceHelperKt, which add a 60 second
 * read timeout, plus the constructor's etag as If-None-Match and its authorization as an
 * Authorization header whenever those are non-null.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.util.Locale

class DistributionServiceHelper @JvmOverloads constructor(
    baseUrl: String?,
    private val downloadQueue: IUrlDownloadQueue,
    contentEndpointTemplate: String,
    private val versionPrefix: String,
    private val authorization: String? = null,
    private val etag: String? = null,
    private val editionsIssuesListUrl: String? = null
) {
    private val urlString = formatEndpoint(baseUrl, contentEndpointTemplate)

    interface DistributionServiceCallback {

        // Receives the success flag and exception from the download's completion unchanged.
        fun onRequestFinished(download: URLDownload, success: Boolean, exception: Exception?)
    }

    fun performGetAppConfigRequest(
        bundleIdentifier: String,
        clientVersion: String,
        buildVersion: String,
        deviceType: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        val download = getUrlDownloadForPath(appConfigPath(bundleIdentifier, clientVersion, buildVersion, deviceType))
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }

    /**
     * Unlike performGetAppConfigRequest, the callback comes before deviceType here.
     */
    fun performGetPreviewAppConfigRequest(
        previewIdentifier: String,
        buildVersion: String,
        callback: DistributionServiceCallback,
        deviceType: String
    ): Cancelable {
        val download = getUrlDownloadForPath(previewAppConfigPath(previewIdentifier, buildVersion, deviceType))
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }

    /**
     * This and the basic-authorization variant pass their string unchanged as the Authorization
     * header value.
     */
    fun performAuthenticateRequestWithAuthorizationHeader(authorizationHeader: String, callback: DistributionServiceCallback): Cancelable {
        return performAuthenticateRequest(authorizationHeader, callback)
    }

    fun performAuthenticateRequestWithBasicAuthorization(basicAuthorization: String, callback: DistributionServiceCallback): Cancelable {
        return performAuthenticateRequest(basicAuthorization, callback)
    }

    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(callback)
    }

    private fun performAuthenticateRequest(authorizationHeader: String, callback: DistributionServiceCallback): Cancelable {
        val download = getUrlDownloadForPath("authenticate/")
        // Set after configureUrlDownload has already added the constructor's authorization header,
        // if one was given.
        download.setRequestHeader("Authorization", authorizationHeader)
        download.setResponseInterceptor { _, _, _ -> true }
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }

    private fun performIssuesRequest(callback: DistributionServiceCallback): Cancelable {
        // A configured issues-list URL is used verbatim, bypassing urlString and versionPrefix.
        val download = if (editionsIssuesListUrl != null) {
            getUrlDownload(editionsIssuesListUrl)
        } else {
            // With versionPrefix "v2/" the path is "v2/issues_metadata.json", appended to
            // urlString.
            getUrlDownloadForPath(String.format(Locale.US, "%sissues_metadata.json", versionPrefix))
        }
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)
        return download
    }

    private fun getUrlDownload(url: String): URLDownload {
        // Takes a complete URL string; an unparsable one throws IllegalStateException before
        // anything is queued.
        return configureUrlDownload(url, downloadQueue, etag, authorization)
    }

    private fun getUrlDownloadForPath(path: String): URLDownload {
        // Joins path onto urlString; both builders send the same etag and authorization.
        return configureUrlDownload(urlString, path, downloadQueue, etag, authorization)
    }
}
