/*
 * Helpers for DistributionServiceHelper: they pick the endpoint base URL, join paths, create
 * in-memory URLDownloads with timeout and optional headers, adapt listeners to the callback
 * interface and build the config query strings. A URL that URLDownload cannot parse becomes an
 * IllegalStateException instead of a null.
 */
@file:JvmName("DistributionServiceHelperKt")

package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

/**
 * Adapts URLDownload's listener to the callback interface, forwarding the completion arguments as
 * they are.
 */
internal fun configureCallback(download: URLDownload, callback: DistributionServiceHelper.DistributionServiceCallback) =
    download.setListener(
        object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                callback.onRequestFinished(download, success, exception)
            }
        }
    )

internal fun formatEndpoint(baseUrl: String?, contentEndpointTemplate: String): String =
    if (baseUrl?.startsWith("http://") == true || baseUrl?.startsWith("https://") == true) {
        baseUrl
    } else {
        String.format(Locale.ENGLISH, contentEndpointTemplate, baseUrl)
    }

private fun appendPathToURL(baseUrl: String?, path: String): String {
    if (baseUrl.isNullOrEmpty()) {
        return "/$path"
    }
    return if (baseUrl[baseUrl.length - 1] == '/') "$baseUrl$path" else "$baseUrl/$path"
}

fun configureDownload(
    url: URL,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null
): URLDownload {
    val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
    // 60000 ms, i.e. 60 seconds.
    download.setReadTimeout(60000)
    if (etag != null) {
        // Makes the request conditional in the standard HTTP way, so the server may answer "not
        // modified" for an unchanged resource.
        download.setRequestHeader("If-None-Match", etag)
    }
    if (authorization != null) {
        download.setRequestHeader("Authorization", authorization)
    }
    return download
}

fun configureUrlDownload(
    url: String,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null
): URLDownload {
    // The exception propagates out of the calling perform* method, so nothing is queued.
    val urlFromString = URLDownload.getUrlFromString(url) ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(urlFromString, downloadQueue, etag, authorization)
}

fun configureUrlDownload(
    baseUrl: String,
    path: String,
    downloadQueue: IUrlDownloadQueue,
    etag: String? = null,
    authorization: String? = null
): URLDownload {
    val urlFromString = URLDownload.getUrlFromString(appendPathToURL(baseUrl, path))
        ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(urlFromString, downloadQueue, etag, authorization)
}

fun appConfigPath(bundleIdentifier: String, clientVersion: String, buildVersion: String, deviceType: String): String {
    // Values are interpolated without URL encoding.
    return "?bundle_identifier=$bundleIdentifier&client_version=$clientVersion&build_version=$buildVersion&device_type=$deviceType"
}

fun previewAppConfigPath(bundleIdentifier: String, buildVersion: String, deviceType: String): String {
    // The first argument is sent as preview_identifier despite its parameter name.
    return "?preview_identifier=$bundleIdentifier&build_version=$buildVersion&device_type=$deviceType"
}
