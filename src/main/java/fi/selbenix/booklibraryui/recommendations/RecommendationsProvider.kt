package fi.selbenix.booklibraryui.recommendations

import com.google.gson.JsonParser
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.rxjava.Single

/**
 * Sends each recommendations request to the service it names: a request object with
 * `"type": "product"` goes to the product (single list) service, any other to the customer
 * (several lists) service. Either service may be missing (no URL in the appconfig); a request for
 * a missing one fails with [NoServiceException].
 */
class RecommendationsProvider(
    private val customerRecommendations: RecommendationsNetworking?,
    private val productRecommendations: RecommendationsNetworking?,
) {
    class NoServiceException(type: String) : Exception("No $type recommendations service configured")

    private fun isProductRequest(request: RecommendationsRequests): Boolean {
        val json = JsonParser.parseString(request.body)
        val type = if (json.isJsonObject) json.asJsonObject.get("type") else null
        return type != null && type.isJsonPrimitive && type.asString == "product"
    }

    fun recommendations(request: RecommendationsRequests, etag: String?): Single<RecommendationsResult> =
        Single.defer {
            if (isProductRequest(request)) {
                productRecommendations?.recommendations(request, etag)
                    ?: Single.error(NoServiceException("product"))
            } else {
                customerRecommendations?.recommendations(request, etag)
                    ?: Single.error(NoServiceException("customer"))
            }
        }
}
