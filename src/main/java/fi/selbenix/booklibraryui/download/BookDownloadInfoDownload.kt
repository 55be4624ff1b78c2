/*
 * Fetches the DownloadInfo for a book, album or playlist as a JSON file named after its guid,
 * under a prefix URL chosen by media kind, and builds podcast DownloadInfo locally from the
 * metadata instead. For content that is not freely available, a token is requested from the
 * TokenProvider first, and the download runs after that request's callback. Every network fetch
 * goes through performDownload, which queues an in-memory download. A PerformDownloadListener
 * built from the caller's Listener and the request details receives the result. Podcasts instead
 * get an Rx Single that pairs the info with the token result.
 */
package fi.selbenix.booklibraryui.download

import android.net.Uri

import androidx.annotation.VisibleForTesting

import com.google.gson.Gson

import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.DownloadInfo
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single

import java.net.URL
import java.util.UUID

/**
 * A class for downloading the [DownloadInfo] of a book, album, playlist or podcast.
 */
@VisibleForTesting
internal class BookDownloadInfoDownload(downloadRequirements: BookDownload.DownloadRequirements) {
    /**
     * The prefixes are nullable, and a null prefix for the requested kind ends the request with a
     * MissingMetadata failure instead of a download.
     */
    private val bookPrefixUrl: URL? = downloadRequirements.urlProvider.bookPrefixUrl
    private val albumPrefixUrl: URL? = downloadRequirements.urlProvider.albumPrefixUrl
    private val playlistPrefixUrl: URL? = downloadRequirements.urlProvider.playlistPrefixUrl
    private val downloadFactory: UrlDownloadFactory = downloadRequirements.downloadFactory
    private val downloadQueue: IUrlDownloadQueue = downloadRequirements.downloadQueue
    private val tokenProvider: TokenProvider = downloadRequirements.tokenProvider
    @VisibleForTesting
    internal val gson: Gson = GsonProvider.defaultGson

    interface Listener {
        fun onDownloadCompleted(info: DownloadInfo, token: String?)
        fun onDownloadFailed(reason: FailureReason)
    }

    @VisibleForTesting
    internal fun checkAccess(
        url: URL,
        accessTokenString: String?,
        guid: UUID,
        reason: TokenProvider.RequestReason,
        listener: Listener,
    ) {
        // Access is judged only on whether a token was obtained. The download then uses the
        // accessTokenString that was passed in, not the new token, and is flagged as protected
        // content.
        checkAccess(reason) { hasAccess: Boolean, reason: FailureReason? ->
            if (hasAccess) {
                performDownload(url, accessTokenString, guid, true, listener)
            } else {
                // A false result is always paired with FailureReason.fromRequestReason in the
                // private checkAccess, so the non-null assertion depends on that pairing.
                listener.onDownloadFailed(reason!!)
            }
        }
    }

    fun downloadInfoForGuid(guid: Guid, kind: MediaKind, isFreelyAvailable: Boolean, listener: Listener) {
        // Freely available items skip the token request and download with no bearer token.
        // Otherwise the token callback may deliver null, which is passed on, so the download then
        // goes out without authorization.
        if (isFreelyAvailable) {
            downloadInfoForGuid(guid, kind, null, listener)
        } else {
            tokenProvider.token(
                TokenProvider.RequestReason.NoToken(guid.uuid),
                TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD
            ) { tokenResponse: String? -> downloadInfoForGuid(guid, kind, tokenResponse, listener) }
        }
    }

    private fun checkAccess(reason: TokenProvider.RequestReason, function: (Boolean, FailureReason?) -> Unit) {
        tokenProvider.token(
            reason, TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD,
        ) { tokenResponse: String? ->
            if (tokenResponse != null) {
                function(true, null)
            } else {
                function(false, FailureReason.fromRequestReason(reason))
            }
        }
    }

    /**
     * Example: a book prefix ending in "/books" with guid G gives "/books/G.json", which is then
     * downloaded as unprotected content.
     */
    private fun downloadInfoForGuid(guid: Guid, kind: MediaKind, accessTokenString: String?, listener: Listener) {
        val baseUrl: URL? =
            when (kind) {
                MediaKind.BOOK -> bookPrefixUrl
                MediaKind.ALBUM -> albumPrefixUrl
                MediaKind.PLAYLIST -> playlistPrefixUrl
                // Returning right after the failure keeps the listener from being called a second
                // time for the same request.
                MediaKind.PODCAST -> {
                    Log.warn { "Should not get this far, no download info required for podcasts" }
                    listener.onDownloadFailed(FailureReason.Other)
                    return
                }
            }

        if (baseUrl == null) {
            listener.onDownloadFailed(FailureReason.MissingMetadata("Missing prefix url for media kind: $kind"))
            return
        }

        // appendPath encodes the segment and adds the separator, so the prefix needs no trailing
        // slash.
        val url: Uri = baseUrl.toAndroidUri().buildUpon().appendPath("$guid.json").build()
        performDownload(URL(url.toString()), accessTokenString, guid.uuid, false, listener)
    }

    private fun performDownload(
        url: URL,
        accessTokenString: String?,
        guid: UUID,
        isProtectedContent: Boolean,
        listener: Listener,
    ) {
        // The response is held in memory rather than written to a file.
        val download: URLDownload = downloadFactory.downloadToMemory(url)
        // The Authorization header is set only when a token exists, so freely available requests
        // stay anonymous.
        if (accessTokenString != null) {
            download.bearerToken = accessTokenString
        }

        download.listener = PerformDownloadListener(
            listener = listener,
            guid = guid,
            bookDownloadInfoDownload = this,
            accessTokenString = accessTokenString,
            isProtectedContent = isProtectedContent,
            url = url,
        )
        // The call returns at once. The outcome reaches the caller later through the
        // PerformDownloadListener.
        downloadQueue.queueDownload(download)
    }

    /**
     * No network request is made for podcast info. The Single emits an error when the metadata is
     * neither an episode nor a series, and otherwise emits the info with the token result, or with
     * null for freely available podcasts.
     */
    fun downloadInfoForPodcast(metadata: Metadata): Single<Pair<DownloadInfo, Any?>> {
        val podcastMetadataDownloadInfo = when (metadata)  {
            is PodcastEpisode -> DownloadInfo.fromPodcastEpisode(metadata)
            is PodcastSeriesMetadata -> DownloadInfo.fromPodcastSeries(metadata)
            else -> null
        }

        return if (podcastMetadataDownloadInfo == null) {
            Single.error(Exception("Could not create download info from podcast episode"))
        } else if (!metadata.isFreelyAvailable) {
            // The PROTECTED_AUDIO trigger is used here instead of BOOK_DOWNLOAD, and the token
            // result's value is typed as Any? in the pair.
            tokenProvider.token(
                TokenProvider.RequestReason.NoToken(metadata.guid.uuid),
                TokenProvider.TokenRequestTrigger.PROTECTED_AUDIO,
            ).map { result ->
                Pair(podcastMetadataDownloadInfo, result.value)
            }
        } else {
            val result = Pair<DownloadInfo, Any?>(podcastMetadataDownloadInfo, null)
            Single.just(result)
        }
    }
}
