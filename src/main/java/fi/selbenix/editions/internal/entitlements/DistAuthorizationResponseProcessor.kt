package fi.selbenix.editions.internal.entitlements

/** Judges an entitlements response against what was sent. */
class DistAuthorizationResponseProcessor {
    enum class Result {
        OK,
        /** Credentials were sent and the service granted no authorization for them. */
        BAD_CREDENTIALS,
    }

    /** @param didTryAuth whether the request carried credentials (null: not known, e.g. cached) */
    fun processResponse(response: DistAuthorizationResponse, didTryAuth: Boolean?): Result =
        if (didTryAuth == true && response.authorization == null) Result.BAD_CREDENTIALS else Result.OK
}
