/*
 * Decides whether a book may be opened by returning a Single of BookOpeningPolicy. Cheap local
 * checks run first, and only if they all pass is the item's access endpoint probed with the bearer
 * token. Denials are emitted as successful policy values rather than as Single errors, so callers
 * branch on the policy's reason. The HTTP status of the probe maps to a specific DenialReason.
 */
package fi.selbenix.booklibraryui.entitlements

import fi.selbenix.booklibraryui.BookLibraryUrlProvider
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookOpeningPolicy.DenialReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter

import java.net.URL

class BookOpeningAccessCheck(
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val networkStateProvider: NetworkStateProvider,
    private val urlProvider: BookLibraryUrlProvider,
) {
    private fun performDownload(url: URL, token: String?): Single<BookOpeningPolicy> {
        // The download is created and queued inside Single.create, so no request is sent until the
        // Single is subscribed.
        return Single.create { single: SingleEmitter<BookOpeningPolicy> ->
            val download: URLDownload = downloadFactory.downloadToMemory(url)
            // With no retries and 5000 ms connect and read timeouts, a single slow or failed
            // attempt quickly becomes a NETWORK_ERROR denial.
            download.maxRetryCount = 0
            download.bearerToken = token
            download.connectTimeout = 5000
            download.readTimeout = 5000
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    if (!success) {
                        Log.debug { "Network error, denying access to book." }
                        single.onSuccess(BookOpeningPolicy.deny(DenialReason.NETWORK_ERROR))
                    } else if (download.httpStatusCode == 401) {
                        Log.debug { "No access to book, HTTP status ${download.httpStatusCode}" }
                        single.onSuccess(BookOpeningPolicy.deny(DenialReason.NO_ACCESS))
                    } else if (download.httpStatusCode == 403) {
                        Log.debug { "No access to book, HTTP status ${download.httpStatusCode}" }
                        single.onSuccess(BookOpeningPolicy.deny(DenialReason.NO_ENTITLEMENTS))
                    } else if (download.httpStatusCode / 100 == 4) {
                        Log.debug { "No access to book, HTTP status ${download.httpStatusCode}" }
                        single.onSuccess(BookOpeningPolicy.deny(DenialReason.NO_ACCESS))
                    } else {
                        Log.debug { "Allowing access to book, HTTP status ${download.httpStatusCode}" }
                        single.onSuccess(BookOpeningPolicy.ALLOW)
                    }
                }
            }
            downloadQueue.queueDownload(download)
        }
    }

    fun checkAccess(metadata: Metadata, token: String?): Single<BookOpeningPolicy> {
        // The checks run in this order: free content is allowed, a missing token is denied, and
        // being offline is denied before any URL is consulted.
        if (metadata.isFreelyAvailable) {
            return Single.just(BookOpeningPolicy.ALLOW)
        }

        if (token == null) {
            Log.debug { "No bearer token given, denying."}
            return Single.just(BookOpeningPolicy.deny(DenialReason.NO_TOKEN))
        }

        if (!networkStateProvider.isInternetConnectionAvailable()) {
            Log.debug { "No internet connection available, denying with network error." }
            return Single.just(BookOpeningPolicy.deny(DenialReason.NETWORK_ERROR))
        }

        // Playlists share the album access prefix. Podcasts get null, which leads to ALLOW below.
        val url: URL? = when (metadata.kind) {
            MediaKind.BOOK -> urlProvider.bookAccessPrefixUrl
            MediaKind.PLAYLIST,
            MediaKind.ALBUM,
            -> urlProvider.albumAccessPrefixUrl
            MediaKind.PODCAST -> null
        }

        // An unconfigured access URL allows opening instead of denying it.
        if (url == null) {
            Log.debug { "No book access URL configured, allowing book to be opened."}
            return Single.just(BookOpeningPolicy.ALLOW)
        }

        // The guid is appended as a bare path segment, with no ".json" suffix unlike the info
        // download.
        val requestUrl = url.toAndroidUri()
            .buildUpon()
            .appendPath(metadata.guid.toString())
            .build()
        return performDownload(URL(requestUrl.toString()), token)
    }
}
