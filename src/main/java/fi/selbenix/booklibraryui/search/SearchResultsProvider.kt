package fi.selbenix.booklibraryui.search

import android.net.Uri
import fi.selbenix.booklibraryui.SearchConfig
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.rxjava.Single
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Runs book searches on the search service of the current [SearchConfig]: GET `<url>?q=<query>`,
 * answered with `{"data": [item, …]}`. An item with a "series_guid" is a podcast episode, any
 * other a book (as [SearchResultMetadataDeserializer] tells them apart).
 */
class SearchResultsProvider(
    private var searchConfig: SearchConfig,
    networking: AppdataNetworking,
    private val json: Json,
) {
    private val urlSingleFactory = UrlSingleFactory.make(networking)

    /** Later searches go to the service of [searchConfig]. */
    fun updateConfig(searchConfig: SearchConfig) {
        this.searchConfig = searchConfig
    }

    private fun searchUrl(query: String): URL =
        URL(Uri.parse(searchConfig.url).buildUpon().appendQueryParameter("q", query).build().toString())

    private fun results(body: String): List<Metadata> {
        val data = json.parseToJsonElement(body).jsonObject["data"] as? JsonArray ?: return emptyList()
        return data.filterIsInstance<JsonObject>().map { item ->
            if (item.containsKey("series_guid")) {
                json.decodeFromJsonElement(PodcastEpisode.serializer(), item)
            } else {
                json.decodeFromJsonElement(BookMetadata.serializer(), item)
            }
        }
    }

    /** The items matching [query], in the service's order. A non-2xx answer fails. */
    fun search(query: String): Single<List<Metadata>> =
        Single.defer { urlSingleFactory.makeMemorySingle(UrlDownloadRequest(searchUrl(query))) }
            .map { response ->
                if (response.statusCode / 100 != 2) {
                    throw SearchFailedException(response.statusCode)
                }
                results(String(response.bytes, Charsets.UTF_8))
            }

    class SearchFailedException(val httpStatusCode: Int) : Exception("Search failed with HTTP status $httpStatusCode")
}
