package fi.selbenix.editions.internal.entitlements

/**
 * The entitlements service's answer: the authorization blob (null when none was granted) and a
 * new bearer token for the app's own API, when one was issued.
 */
data class DistAuthorizationResponse(
    val authorization: DistAuthorization?,
    val maggioBearerToken: String?,
)
