/*
 * Sends pending reading-list edits to a sync endpoint and parses the server's reply. update builds
 * a URLDownload inside a function that it hands to TokenProviderDownload together with the request
 * trigger, and TokenProviderDownload performs the request. The response body is then decoded into
 * a ReadingListResponse with a Gson that adds NewStateParser and the sync date adapters.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import java.net.URL
import java.util.Date

class ReadingListSyncNetworking(
        private val url: URL,
        private val downloadFactory: UrlDownloadFactory,
        tokenProvider: TokenProvider,
        private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
        downloadQueue: IUrlDownloadQueue,
        gson: Gson) {

    private val tokenProviderDownload: TokenProviderDownload

    private val gson: Gson

    init {
        this.gson = gson.newBuilder()
                    .registerTypeAdapter(ReadingListEdit.NewState::class.java, NewStateParser())
                    .registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
                    .registerTypeAdapter(Date::class.java, ReadingListSyncDateDeserializerFactory.create())
                    .create()

        tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)
    }

    fun update(identifiedEdits: List<IdentifiedReadingListEdit>): Single<ReadingListResponse> {

        val download = fun(): URLDownload {
            val download = downloadFactory.downloadToMemory(url)
            // A non-empty edit list is sent as a POST; an empty list makes the call a plain GET,
            // so the same method fetches server state without sending changes.
            download.requestMethod = if (identifiedEdits.isNotEmpty()) URLDownload.RequestMethod.POST else URLDownload.RequestMethod.GET
            download.contentType = "application/json"

            if (identifiedEdits.isNotEmpty()) {
                // The payload wraps only the inner edits, without their identifiers, and stamps
                // them with the current time.
                val edits = ReadingListEdits(identifiedEdits.map { it.edit }, Date())

                val editsString = try {
                    gson.toJson(edits)
                } catch (e: Exception) {
                    Log.warn(e)
                    null
                }

                // If serialization failed, the warning is logged and the request still goes out as
                // a POST with no body.
                if (editsString != null) {
                    download.bytesToUpload = editsString.toByteArray()
                }
            }

            return download
        }

        return tokenProviderDownload.perform(download, tokenProviderRequestTrigger)
                .map { gson.fromJson<ReadingListResponse>(it.responseAsUTF8String, ReadingListResponse::class.java) }
    }
}
