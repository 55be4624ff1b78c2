/*
 * Resolves download info for an issue GUID by choosing a credential path, retrying once when
 * entitlements have expired. downloadInfo is the entry point: free issues go straight to the
 * gateway. Other issues take the JWT path when a JwtProvider exists and the authorization-blob
 * path otherwise. The JWT path can fall back to an IAP token or to the blob path, so one call may
 * try several credentials in turn. Each path ends in a single callback.completion call, delivered
 * through successUi/failUi.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import java.net.URL
import java.util.UUID
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

internal class DistDownloadInfoProvider(
    url: URL,
    urlType: EditionsDownloadInfoUrlType,
    appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val authorizationBlobProvider: AuthorizationBlobProvider?,
    private val iapTokenProvider: (() -> String)?,
    variants: Array<String>
) {

    /**
     * Built once from the constructor arguments and shared by the free-issue, blob and JWT
     * requests.
     */
    private val downloadInfoGateway = DistDownloadInfoNetworkGateway(
        url,
        urlType,
        appdataNetworking,
        iapTokenProvider,
        variants
    )

    /**
     * Free issues need no credential: success reports (downloadInfo, null, null) and failure
     * reports (null, error.exception, error).
     */
    private fun fetchDownloadInfoForFreeIssue(guid: String, callback: DownloadInfoCallback) {
        downloadInfoGateway.downloadInfoForFreeIssue(guid)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }.failUi { error ->
                callback.completion(null, error.exception, error)
            }
    }

    internal fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean
    ) {
        // With no blob provider the request fails at once with a generic exception and
        // Error.UNKNOWN, which also ends any JWT fallback that lands here.
        val authorizationBlobProvider = authorizationBlobProvider ?: return callback.completion(null,
            Exception("could not fetch download info"), DistDownloadInfoNetworkGateway.Error.UNKNOWN)
        authorizationBlobProvider.authorizationBlob { blob, exception ->
            if (blob != null) {
                // Hands the obtained blob to the private overload, passing
                // canTryToUpdateAuthorizationBlob through unchanged so the retry limit survives
                // this round trip.
                fetchDownloadInfoWithAuthorizationBlob(
                    guid,
                    blob,
                    callback,
                    canTryToUpdateAuthorizationBlob
                )
            } else {
                Log.warn(exception)
                callback.completion(null, exception, DistDownloadInfoNetworkGateway.Error.UNKNOWN)
            }
        }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        blob: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean
    ) {
        downloadInfoGateway.downloadInfoWithAuthorizationBlob(guid, blob)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }.failUi { error ->
                when (error) {
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                        // Fetch a fresh authorization blob once before giving up
                        if (canTryToUpdateAuthorizationBlob) {
                            // Passing false sends a second ENTITLEMENTS_EXPIRED to the else
                            // branch, so at most two blob requests are made.
                            fetchDownloadInfoWithAuthorizationBlob(guid, callback, false)
                        } else {
                            callback.completion(null, error.exception, error)
                        }
                    }
                    DistDownloadInfoNetworkGateway.Error.NETWORK,
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID,
                    DistDownloadInfoNetworkGateway.Error.UNKNOWN -> {
                        callback.completion(null, error.exception, error)
                    }
                    else -> callback.completion(null, error.exception, error)
                }
            }
    }

    internal fun fetchDownloadInfoWithJwt(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean
    ) {
        // A GUID that is not a UUID, such as "issue-1", is logged and becomes null, and the JWT
        // provider is then asked with null instead of the call failing.
        val issueGuid = try {
            UUID.fromString(guid)
        } catch (exception: Exception) {
            Log.warn(exception)
            null
        }

        // Read before the provider callback, but used only when that callback returns no JWT.
        val iapJwtToken = iapTokenProvider?.invoke()

        val jwtProvider = jwtProvider
        if (jwtProvider == null) {
            // Without a JwtProvider, the blob path starts with its own single retry allowed.
            fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
            return
        }

        jwtProvider.provideValidJwt(issueGuid) { jwtToken: String?, exception: JwtProvider.Exception? ->
            if (jwtToken != null) {
                // canTryToUpdateJwt is forwarded, so when this runs as the retry from the expired
                // branch it arrives as false and cannot loop.
                fetchDownloadInfoWithJwt(guid, jwtToken, callback, canTryToUpdateJwt)
            } else {
                if(iapJwtToken != null) {
                    // Use the IAP token as the JWT, without a retry
                    fetchDownloadInfoWithJwt(guid, iapJwtToken, callback, false)
                } else {
                    // Without a valid JWT, fall back to the authorization blob
                    Log.warn(exception)
                    // The blob path gets a fresh retry allowance even when this is already a JWT
                    // retry.
                    fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
                }
           }
        }
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        token: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean
    ) {
        downloadInfoGateway.downloadInfoWithJwt(guid, token)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }.failUi { error ->
                when (error) {
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                        // Request a new JWT once before giving up
                        if (canTryToUpdateJwt) {
                            // Re-enters the public overload, which asks the provider for a JWT
                            // again. The false flag caps this at one retry, though that re-entry
                            // may still fall back to the IAP token or the blob path.
                            fetchDownloadInfoWithJwt(guid, callback, false)
                        } else {
                            callback.completion(null, error.exception, error)
                        }
                    }
                    DistDownloadInfoNetworkGateway.Error.NETWORK -> {
                        // Only a parsable GUID reaches jwtDoesNotProvideEntitlements. For a
                        // non-UUID, runCatching yields null and the error is reported without that
                        // call.
                        runCatching { UUID.fromString(guid) }.getOrNull()
                            ?.let { jwtProvider?.jwtDoesNotProvideEntitlements(it) }
                        callback.completion(null, error.exception, error)
                    }
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID,
                    DistDownloadInfoNetworkGateway.Error.UNKNOWN -> {
                        callback.completion(null, error.exception, error)
                    }
                    else -> callback.completion(null, error.exception, error)
                }
            }
    }

    /**
     * isFreeIssue takes precedence over any credentials, and each non-free path starts with one
     * retry allowed.
     */
    fun downloadInfo(guid: String, isFreeIssue: Boolean, callback: DownloadInfoCallback) {
        if (isFreeIssue) {
            fetchDownloadInfoForFreeIssue(guid, callback)
            return
        }

        if (jwtProvider != null) {
            fetchDownloadInfoWithJwt(guid, callback, true)
        } else {
            fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
        }
    }

}
