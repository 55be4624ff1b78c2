package fi.selbenix.editions.internal.entitlements

import java.util.UUID

/**
 * Supplies the signed-in user's JWT for entitlement and download-info requests, and hears back
 * when the server did not accept it.
 */
interface JwtProvider {
    /** Why no valid JWT could be given. */
    class Exception(message: String, cause: Throwable? = null) : kotlin.Exception(message, cause)

    /**
     * Gives a JWT that is valid now (refreshing it if needed), for [issueGuid] when one is named,
     * or null with the reason.
     */
    fun provideValidJwt(issueGuid: UUID?, completion: (jwt: String?, exception: Exception?) -> Unit)

    /** The server found no entitlement in the JWT (for [issueGuid], or for anything when null). */
    fun jwtDoesNotProvideEntitlements(issueGuid: UUID?)

    /** The server answered that the JWT has expired or is not valid. */
    fun jwtHasExpiredOrIsInvalid()
}
