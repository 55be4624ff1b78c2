package fi.selbenix.booklibraryui.entitlements

import fi.selbenix.common.shared.TokenProvider

/** Why loading an item's content failed. */
sealed class FailureReason {
    /** No connection, or the connection broke. */
    object Network : FailureReason()

    /** The server does not have the content. */
    object NotFound : FailureReason()

    /** The user has no entitlement to the item. */
    object NoEntitlements : FailureReason()

    /** The access server denied the item. */
    object NoAccess : FailureReason()

    /** The content could not be downloaded. */
    object BookDownloadFailed : FailureReason()

    /** What the download needs to know of the item is missing ([message] tells what). */
    data class MissingMetadata(val message: String) : FailureReason()

    object Other : FailureReason()

    companion object {
        /**
         * The failure when the token provider gave no token for [reason]: the user has no token (is
         * signed out), so the item cannot be accessed.
         */
        fun fromRequestReason(reason: TokenProvider.RequestReason): FailureReason = when (reason) {
            is TokenProvider.RequestReason.NoToken -> NoAccess
        }
    }
}
