/*
 * Carries a recommendations request through kotlinx serialization untouched. Decoding keeps the
 * JSON element as text, and encoding parses that text back into an element. This works only with
 * the JSON format.
 */
package fi.selbenix.booklibraryui.feed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.Json

/**
 * Keeps a recommendations request object of the content JSON as its raw JSON text, which is posted
 * as-is to the recommendations service.
 */
object RecommendationsSerializer : KSerializer<RecommendationsRequests> {
    /**
     * Described as a plain JSON element, since any JSON object may appear here.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): RecommendationsRequests {
        // Other formats cannot hand over a raw element, so they fail at once.
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("RecommendationsRequests needs JSON")
        return RecommendationsRequests(jsonDecoder.decodeJsonElement().toString())
    }

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: RecommendationsRequests) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("RecommendationsRequests needs JSON")
        // A body that is not valid JSON throws here, while encoding.
        jsonEncoder.encodeJsonElement(Json.parseToJsonElement(value.body))
    }
}
