/*
 * Picks the concrete Metadata type for each search-result JSON object and hands the field mapping
 * back to the Gson context; any input that is not a JSON object becomes null.
 */
package fi.selbenix.booklibraryui.search

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.BookMetadata
import java.lang.reflect.Type

class SearchResultMetadataDeserializer : JsonDeserializer<Metadata?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Metadata? {
        if (json != null && json.isJsonObject) {
            val jsonObject = json.asJsonObject
            // Podcast episodes are the only results that carry a series guid
            if (jsonObject.has("series_guid")) {
                // A null context yields null on either branch instead of throwing.
                return context?.deserialize(jsonObject, PodcastEpisode::class.java)
            }
            else {
                // Any other object is read as a book, whatever fields it has.
                return context?.deserialize(jsonObject, BookMetadata::class.java)
            }
        }

        return null
    }
}
