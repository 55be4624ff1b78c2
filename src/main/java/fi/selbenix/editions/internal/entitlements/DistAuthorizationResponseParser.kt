/*
 * Turns the entitlements service's JSON text into a DistAuthorizationResponse, or returns null
 * after logging a warning when the text is not a JSON object or reading any part of it throws;
 * DistNetworkGateway rejects a null result as UNKNOWN.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import org.json.JSONObject

/**
 * Parses `{"authorization": {"blob", "expires_at"}, "maggio_bearer_token"}`; both keys may be
 * missing or null. `expires_at` is an RFC 3339 date.
 */
internal object DistAuthorizationResponseParser {
    fun parseResponse(response: String): DistAuthorizationResponse? {
        return try {
            val json = JSONObject(response)
            val authorization = json.optJSONObject("authorization")?.let {
                val blob = it.optString("blob")
                // An empty or missing blob drops the whole authorization to null, so the expiry is
                // parsed only when a blob is present.
                if (blob.isEmpty()) null else DistAuthorization(blob, DateFormatProvider.parseWithTimeZone(it.optString("expires_at")))
            }
            // isNull is true both for a missing key and for a JSON null, so either case gives a
            // null token.
            val token = if (json.isNull("maggio_bearer_token")) null else json.optString("maggio_bearer_token")
            DistAuthorizationResponse(authorization, token)
        } catch (e: Exception) {
            Log.warn("Could not parse the authorization response", e)
            null
        }
    }
}
