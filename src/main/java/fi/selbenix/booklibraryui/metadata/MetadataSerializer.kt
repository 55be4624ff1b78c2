package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.feed.PodcastEpisode
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Reads a metadata object of the content JSON: one with a "series_guid" is a [PodcastEpisode],
 * any other a [BookMetadata].
 */
object MetadataSerializer : JsonContentPolymorphicSerializer<Metadata>(Metadata::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<Metadata> =
        if ("series_guid" in element.jsonObject) PodcastEpisode.serializer() else BookMetadata.serializer()
}
