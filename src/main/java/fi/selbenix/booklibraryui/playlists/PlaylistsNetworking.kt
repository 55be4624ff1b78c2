/*
 * Wraps the playlist HTTP endpoints (list all, create, edit, delete) so that each request is built
 * by the download factory and run through TokenProviderDownload with the shared token request
 * trigger, and JSON responses are parsed by a Gson copy that uses DateParser for Date fields.
 * Listing keeps the server's ETag in SharedPreferences and sends it back as If-None-Match, so an
 * unchanged list comes back as an empty Optional. Any listing error removes the stored tag, so the
 * next call fetches the full list. Create and edit share one POST helper and differ only in the
 * target URL.
 */
package fi.selbenix.booklibraryui.playlists

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.common.urldownload.setIfNoneMatch
import fi.selbenix.rxjava.Single
import java.net.URL
import java.util.Date

class PlaylistsNetworking(
        prefixUrl: URL,
        private val downloadFactory: UrlDownloadFactory,
        tokenProvider: TokenProvider,
        private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
        downloadQueue: IUrlDownloadQueue,
        gson: Gson,
        private val preferences: SharedPreferences
) {
    private val urlFactory = UrlFactory(prefixUrl)
    private val gson: Gson
    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

    /**
     * The Date adapter goes on a new builder made from the given Gson, so the caller's instance is
     * left as it is while this class's parsing uses DateParser.
     */
    init {
        this.gson = gson.newBuilder()
                .apply { registerTypeAdapter(Date::class.java, DateParser()) }
                .create()
    }

    /**
     * With resetEtag the stored tag is removed before the request is built, so no If-None-Match
     * header is sent and the server returns the full list.
     */
    fun allPlaylists(resetEtag: Boolean = false): Single<Optional<PlaylistsResponse>> {
        if (resetEtag) {
            preferences.edit { remove(ETAG_KEY) }
        }
        return tokenProviderDownload.perform({
            downloadFactory.downloadToMemory(urlFactory.allPlaylistsUrl).apply {
                requestMethod = URLDownload.RequestMethod.GET
                setContentType(ContentType.JSON)
                setAccept(ContentType.JSON)

                // The tag is read while the request is being built, so it is the value stored at
                // that moment.
                val etag = preferences.getString(ETAG_KEY, null)
                if (etag != null) {
                    setIfNoneMatch(etag)
                }
            }
        }, tokenProviderRequestTrigger
        ).map { download ->
            val response = if (download.httpStatusCode == 304) {
                // A 304 reply to If-None-Match has no body to parse, so the result is an empty
                // Optional and the stored tag is left unchanged.
                null
            } else {
                gson.fromJson(download.responseAsUTF8String,
                        PlaylistsResponse::class.java)
            }

            // The new tag is saved only after a body was parsed; if the reply carries no ETag, the
            // previous tag stays stored.
            if (response != null) {
                val etag = download.etag
                if (etag != null) {
                    preferences.edit { putString(ETAG_KEY, etag) }
                }
            }
            // The doOnError below clears the tag on any failure, including a JSON parse error, so
            // the next call asks without a cached tag.
            Optional(response)
        }.doOnError { preferences.edit { remove(ETAG_KEY) } }
    }

    /**
     * Without a guid the edit is posted to the create URL; with a guid it is posted to that
     * playlist's URL, and both reply with a PlaylistResponse.
     */
    private fun playlistEdit(edit: PlaylistEdit, guid: Guid? = null): Single<PlaylistResponse> {
        // The body is serialized once, outside the request lambda, so every request built from it
        // uploads the same bytes.
        val body = gson.toJson(edit).toByteArray()
        val url = guid?.let { urlFactory.playlistUrl(guid) } ?: urlFactory.createPlaylistUrl
        return tokenProviderDownload.perform(
                {
                    downloadFactory.downloadToMemory(url).apply {
                        requestMethod = URLDownload.RequestMethod.POST
                        setContentType(ContentType.JSON)
                        setAccept(ContentType.JSON)
                        bytesToUpload = body
                    }
                }, tokenProviderRequestTrigger
        ).map { download ->
            gson.fromJson(download.responseAsUTF8String, PlaylistResponse::class.java)
        }
    }

    fun createPlaylist(edit: PlaylistEdit): Single<PlaylistResponse> {
        return playlistEdit(edit)
    }

    fun editPlaylist(
            playlistId: Guid,
            edit: PlaylistEdit): Single<PlaylistResponse> {
        // An edit without previousRevision sends no request: with hard assertions enabled it
        // throws right away; otherwise it logs, prints the stack and returns a failed Single.
        if (edit.previousRevision == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
            return Single.error(IllegalArgumentException("Previous revision not set"))
        }
        return playlistEdit(edit, playlistId)
    }

    /**
     * Succeeds with Unit once the DELETE completes, whatever the reply body holds.
     */
    fun deletePlaylist(playlistId: Guid): Single<Unit> {
        return tokenProviderDownload.perform({
            downloadFactory.downloadToMemory(urlFactory.playlistUrl(playlistId)).apply {
                requestMethod = URLDownload.RequestMethod.DELETE
                setContentType(ContentType.JSON)
                setAccept(ContentType.JSON)
            }
        }, tokenProviderRequestTrigger
        ).map {
            // The response body is not used
        }
    }

    /**
     * Only URLs that UrlFactory builds after this call use the new prefix.
     */
    fun updatePrefixUrl(prefixUrl: URL) {
        urlFactory.updatePrefixUrl(prefixUrl)
    }

    /**
     * Has the same effect as allPlaylists(resetEtag = true), but without starting a request.
     */
    fun clearEtag() {
        preferences.edit { remove(ETAG_KEY) }
    }

    companion object {
        private const val ETAG_KEY = "playlistsetag"
    }
}
