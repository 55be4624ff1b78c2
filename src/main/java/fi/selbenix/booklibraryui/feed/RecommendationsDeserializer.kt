package fi.selbenix.booklibraryui.feed

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * The Gson counterpart of [RecommendationsSerializer]: keeps a recommendations request object of
 * the JSON as its raw JSON text, which is posted as-is to the recommendations service.
 */
class RecommendationsDeserializer : JsonDeserializer<RecommendationsRequests> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): RecommendationsRequests = RecommendationsRequests(json.toString())
}
