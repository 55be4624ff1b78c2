package fi.selbenix.editions

import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway

/** Why an issue's download info was not given: the failures of the access check before a download. */
sealed class DownloadInfoException(message: String) : Exception(message) {
    /** No credential to send: the user is not signed in. */
    data object NoToken : DownloadInfoException("no token")

    /** The credential gives no access to the issue (403). */
    data object NoEntitlements : DownloadInfoException("no entitlements")

    /** The credential was not accepted (401), also after a fresh one. */
    data object EntitlementsExpired : DownloadInfoException("entitlements expired")

    data object InvalidEntitlements : DownloadInfoException("invalid entitlements")

    data object Network : DownloadInfoException("network")

    data object Unknown : DownloadInfoException("unknown")

    companion object {
        /**
         * The exception of a download-info [error]. An UNKNOWN error without a cause is the
         * provider's answer when it had no credential to send (no JWT and no authorization blob).
         */
        internal fun from(error: DistDownloadInfoNetworkGateway.Error?, cause: Exception?): DownloadInfoException =
            when (error) {
                DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS -> NoEntitlements
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> EntitlementsExpired
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID -> InvalidEntitlements
                DistDownloadInfoNetworkGateway.Error.NETWORK -> Network
                else -> if (cause == null) NoToken else Unknown
            }
    }
}
