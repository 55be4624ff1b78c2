package fi.selbenix.maggio.library.login

import com.google.gson.annotations.SerializedName

/**
 * The app config's OAuth 2 sign-in service (`oauth2_configuration`): the user signs in on
 * [authorizationUrl] (authorization code flow with PKCE), which sends the browser to [redirectUri]
 * with the code; the code, and later the refresh token, are exchanged for tokens at [tokenUrl] as
 * the public client [clientId]. [scope] is asked for when given.
 */
data class OAuth2Configuration(
    @SerializedName("authorization_url") val authorizationUrl: String?,
    @SerializedName("token_url") val tokenUrl: String?,
    @SerializedName("client_id") val clientId: String?,
    @SerializedName("redirect_uri") val redirectUri: String?,
    @SerializedName("scope") val scope: String? = null,
) {
    /** Whether the configuration names everything the sign-in needs. */
    val isComplete: Boolean
        get() = !authorizationUrl.isNullOrEmpty() && !tokenUrl.isNullOrEmpty() &&
            !clientId.isNullOrEmpty() && !redirectUri.isNullOrEmpty()
}
