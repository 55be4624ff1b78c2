/*
 * Posts a list of track guids as JSON to one fixed URL through TokenProviderDownload and turns the
 * parsed reply into AudioItem metadata. The result keeps the order of the guids that were asked
 * for.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setAccept
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single
import java.net.URL

class TrackMetadataNetworking(private val url: URL,
                              private val downloadFactory: UrlDownloadFactory,
                              downloadQueue: IUrlDownloadQueue,
                              tokenProvider: TokenProvider,
                              private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
                              private val gson: Gson) {

    /**
     * Walks trackGuids, not the reply, so the output keeps the request order. Guids missing from
     * the reply are dropped, and a duplicated guid yields a duplicated item. For example, a
     * request of [A, B, C] with a reply of [C, A] gives [A, C]. Each guid scans the whole reply
     * list.
     */
    private fun trackMetadataItems(trackGuids: List<Guid>, download: URLDownload): MutableList<AudioItem> {
        val tracksResponse = gson.fromJson(download.responseAsUTF8String,
                TrackMetadataResponse::class.java)

        val tracks = mutableListOf<AudioItem>()
        trackGuids.forEach { guid ->
            val track = tracksResponse.tracks.firstOrNull { guid == it.guid }
            if (track != null) {
                tracks.add(track)
            }
        }
        return tracks
    }

    private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

    fun trackMetadata(trackGuids: List<Guid>): Single<List<AudioItem>> {
        return tokenProviderDownload.perform({
            downloadFactory.downloadToMemory(url).apply {
                requestMethod = URLDownload.RequestMethod.POST
                setContentType(ContentType.JSON)
                setAccept(ContentType.JSON)

                // The body is rebuilt from trackGuids each time the request lambda runs.
                val reqBody = gson.toJson(TrackMetadataBody(trackGuids))
                bytesToUpload = reqBody.toByteArray()
            }
        }, tokenProviderRequestTrigger
        ).map { download -> trackMetadataItems(trackGuids, download) }
    }
}
