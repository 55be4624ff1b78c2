package fi.selbenix.common.shared

import java.util.UUID

/** Gives the access token (e.g. a signed-in user's bearer token) that protected content requests send. */
interface TokenProvider {
    /** Why a token is asked for. */
    sealed class RequestReason {
        /** No token is held yet; [uuid] names the item it is needed for, when there is one. */
        data class NoToken(val uuid: UUID? = null) : RequestReason()
    }

    /** The feature that asks for the token. */
    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        PLAYLISTS,
        PROTECTED_AUDIO,
        RATINGS,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        RECOMMENDATIONS,
    }

    /** Calls [callback] once with the token, or with null when there is none (e.g. no access). */
    fun token(reason: RequestReason, trigger: TokenRequestTrigger, callback: (String?) -> Unit)
}
