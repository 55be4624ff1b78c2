/*
 * Converts MediaType values to and from JSON strings for Gson, using each value's serializedName
 * in both directions so that written and read names always match.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Gson adapter writing a [MediaType] as its lower-case name ("audio", "epub", "epub3").
 */
class MediaTypeSerialization : JsonSerializer<MediaType>, JsonDeserializer<MediaType> {
    override fun serialize(src: MediaType, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.serializedName)

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MediaType {
        val name = json.asString
        // An unknown name fails the whole parse instead of becoming null; for example "video"
        // throws JsonParseException.
        return MediaType.fromSerializedName(name) ?: throw JsonParseException("Unknown media type: $name")
    }
}
