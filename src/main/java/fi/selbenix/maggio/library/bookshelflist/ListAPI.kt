package fi.selbenix.maggio.library.bookshelflist

import android.net.Uri
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.Jwt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.MalformedURLException
import java.net.URL

/**
 * Builds the list API requests. Every request carries `Authorization: Bearer <jwt>`, so each
 * builder throws [AuthenticationNotFoundException] when there is no token with a subject.
 */
class ListAPI(
    private val baseUrl: String,
    private val jsonSerialization: Json,
    private val jwtProvider: () -> String?,
) {
    private val uri: Uri = Uri.parse(baseUrl)

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun getAllRequest(): UrlDownloadRequest = UrlDownloadRequest(URL(baseUrl), headers = headers())

    /** PUT <base>/<list>/<item>; a non-empty [body] is sent as `{"properties":{…}}`. */
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun addRequest(list: String, item: String, body: Map<String, Any?>): UrlDownloadRequest {
        val headers = headers()
        val url = URL(itemUri(list, item))
        if (body.isEmpty()) {
            return UrlDownloadRequest(url, URLDownload.RequestMethod.PUT, headers)
        }
        val json = jsonSerialization.encodeToString(
            JsonObject.serializer(),
            JsonObject(mapOf("properties" to toJson(body))),
        )
        return UrlDownloadRequest(url, URLDownload.RequestMethod.PUT, headers, json.toByteArray(Charsets.UTF_8),
            contentType = ContentType.JSON)
    }

    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun deleteRequest(list: String, item: String): UrlDownloadRequest =
        UrlDownloadRequest(URL(itemUri(list, item)), URLDownload.RequestMethod.DELETE, headers())

    /** appendPath encodes each segment, so a slash in a list or item name stays in its segment. */
    private fun itemUri(list: String, item: String): String =
        uri.buildUpon().appendPath(list).appendPath(item).build().toString()

    /** The token is read again for every request. */
    private fun headers(): Map<String, String> {
        val token = jwtProvider() ?: throw AuthenticationNotFoundException()
        val jwt = Jwt(token)
        if (jwt.sub == null) {
            throw AuthenticationNotFoundException()
        }
        return mapOf("Authorization" to "Bearer ${jwt.jwt}")
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }
}
