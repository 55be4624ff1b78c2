/*
 * Turns one batched metadata POST into a map of decoded items plus a list of not-found guids.
 * Parsing also writes each accepted item's raw JSON to its cache file. The Single does nothing
 * until subscribed, and the parsing and disk writes run on the io scheduler.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Downloads the metadata of several items at once: POSTs `{"book_guids": [...]}` to
 * `<prefix>/metadata` and reads `{"data": [metadata, ...]}`. Each item's JSON is saved to
 * [metadataFile] (the disk cache); requested guids missing from the answer are reported as not found.
 */
class BookMultiMetadataDownload(
    private val urlSingleFactory: UrlSingleFactory,
    private val prefixUrl: URL,
    private val guids: Collection<Guid>,
    private val jsonSerialization: Json,
    private val metadataFile: (Guid) -> File,
) {
    fun download(): Single<MultiMetadataDownloadResult> {
        val body = jsonSerialization.encodeToString(
            MultiMetadataDownloadRequest.serializer(), MultiMetadataDownloadRequest(guids)
        )
        // The segment is appended to the prefix's existing path, so a prefix that ends in a path
        // keeps it and gains one more segment.
        val request = UrlDownloadRequest(
            url = URL(prefixUrl.toAndroidUri().buildUpon().appendPath("metadata").build().toString()),
            method = URLDownload.RequestMethod.POST,
            bytesToUpload = body.toByteArray(),
            contentType = ContentType.JSON,
        )
        // Any status outside 200–299 fails the Single before parsing; e.g. 404 / 100 = 4, so it
        // throws.
        return urlSingleFactory.makeMemorySingle(request).observeOn(Schedulers.io()).map { response ->
            if (response.statusCode / 100 != 2) throw Exception("Metadata download failed with HTTP status ${response.statusCode}")
            parse(String(response.bytes, Charsets.UTF_8))
        }
    }

    private fun parse(text: String): MultiMetadataDownloadResult {
        val data = jsonSerialization.parseToJsonElement(text).jsonObject["data"] as? JsonArray
            ?: throw Exception("Metadata response has no data list")
        val items = mutableMapOf<Guid, Metadata>()
        for (element in data) {
            // Each element is decoded on its own, so one malformed entry is logged and skipped
            // while the rest are kept; its guid then shows up as not found.
            val metadata = runCatching { jsonSerialization.decodeFromJsonElement(MetadataSerializer, element) }
                .onFailure { Log.warn(it) }
                .getOrNull() ?: continue
            items[metadata.guid] = metadata
            // The element is written as received, not re-encoded from the decoded object.
            Helpers.saveStringToDisk(metadataFile(metadata.guid), element.toString())
        }
        // Not found is computed against the requested guids, so an extra guid the server returns
        // lands in items but never in this list.
        return MultiMetadataDownloadResult(items, guids.filter { it !in items.keys })
    }
}
