/*
 * Fetches download info for an edition issue and reports it through a Kovenant promise. request
 * builds a URLDownload in one of two shapes chosen by urlType: for EDITIONS it is a GET to
 * "<guid>.json" under the base URL with an optional bearer token, and otherwise it is a
 * form-encoded POST carrying the guid, the variants and at most one credential. The three public
 * methods differ only in which credential they pass. Each hands the built download to
 * downloadInfo, which registers a listener, queues the download and maps the HTTP status and
 * parsed body onto the promise.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.nio.charset.Charset
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class DistDownloadInfoNetworkGateway(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    private val iapTokenProvider: (() -> String)?,
    private val variants: Array<String>
) {

    private fun request(
        guid: String,
        jwt: String?,
        blob: String?
    ): URLDownload {
        // Joins the variants with commas, so ["pdf","html"] gives "pdf,html" and an empty array
        // gives an empty string.
        var acceptedVariants = ""
        for (variant in variants) {
            if (acceptedVariants.isNotEmpty()) {
                acceptedVariants += ","
            }
            acceptedVariants += variant
        }
        val encodedGuid = Uri.encode(guid)
        val encodedVariants = Uri.encode(acceptedVariants)
        val encodedAuthorizationBlob = Uri.encode(blob)
        val encodedJwt = Uri.encode(jwt)
        // The token provider is invoked on every request, including the EDITIONS branch, which
        // never sends the token.
        val encodedIapToken = Uri.encode(iapTokenProvider?.invoke())
        return if (urlType == EditionsDownloadInfoUrlType.EDITIONS) {
            // The raw joined variants go in here because appendQueryParameter does its own
            // encoding; the encoded copies are only used in the POST body.
            val download = appdataNetworking.downloadToMemory(
                URL(
                    Uri.parse(url.toString()).buildUpon()
                        .appendPath("$guid.json")
                        .appendQueryParameter("accepted_variants", acceptedVariants)
                        .build()
                        .toString()))
            if (jwt != null) {
                download.setBearerToken(jwt)
            }
            download
        } else {
            var download = appdataNetworking.downloadToMemory(url)
            download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            download.setRequestMethod(URLDownload.RequestMethod.POST)

            // Uri.encode returns null for a null input, so the token is only sent when one was provided
            var iapVerify = ""
            if (encodedIapToken != null) {
                iapVerify = "&iapverify=$encodedIapToken"
            }

            var parameters: String
            // The blob takes precedence over the JWT, and since each public method passes at most
            // one of them, the body carries at most one credential.
            if (encodedAuthorizationBlob != null) {
                parameters = "issue_guid=$encodedGuid&accepted_variants=$encodedVariants&blob=$encodedAuthorizationBlob$iapVerify"
            } else if (encodedJwt != null) {
                parameters = "issue_guid=$encodedGuid&accepted_variants=$encodedVariants&jwt=$encodedJwt$iapVerify"
            } else {
                parameters = "issue_guid=$encodedGuid&accepted_variants=$encodedVariants$iapVerify"
            }

            download.setBytesToUpload(parameters.toByteArray(Charset.forName("UTF-8")))
            download
        }
    }

    /**
     * Passes neither blob nor JWT, so a POST body holds only the guid, the variants and the
     * optional IAP token.
     */
    fun downloadInfoForFreeIssue(guid: String): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, null, null))
    }

    fun downloadInfoWithAuthorizationBlob(
        guid: String,
        blob: String
    ): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, null, blob))
    }

    fun downloadInfoWithJwt(
        guid: String,
        jwt: String
    ): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, jwt, null))
    }

    private fun downloadInfo(download: URLDownload): Promise<DistDownloadInfo, Error> {
        val deferred = deferred<DistDownloadInfo, Error>()
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                val response = download.getResponseAsUTF8String()
                // A missing body is rejected as NETWORK whatever the status code was.
                if (response == null) {
                    deferred.reject(Error.NETWORK.exception(Exception(e)))
                    return
                }
                // Integer division maps any 2xx status to 2, so 204 / 100 = 2 is parsed, while 301
                // / 100 = 3 falls through to the checks below.
                if (download.getHttpStatusCode() / 100 == 2) {
                    val result = DistDownloadInfoParser.parse(response)
                    when (result) {
                        DistDownloadInfoParser.Result.OK -> {
                            val downloadInfo = result.downloadInfo
                            if (downloadInfo != null) {
                                deferred.resolve(downloadInfo)
                            } else {
                                deferred.reject(Error.UNKNOWN.exception(Exception("got invalid result")))
                            }
                        }
                        DistDownloadInfoParser.Result.PARSING_FAILED -> {
                            deferred.reject(Error.UNKNOWN.exception(Exception("could not parse response")))
                        }
                        DistDownloadInfoParser.Result.INVALID_ENTITLEMENT -> {
                            deferred.reject(Error.ENTITLEMENTS_INVALID.exception(Exception("invalid entitlements")))
                        }
                        else -> {
                        }
                    }
                } else if (download.getHttpStatusCode() == 401) {
                    // A 401 is reported as expired entitlements and a 403 as no entitlements; any
                    // other non-2xx status is reported as NETWORK.
                    deferred.reject(Error.ENTITLEMENTS_EXPIRED.exception(Exception(e)))
                } else if (download.getHttpStatusCode()  == 403) {
                    deferred.reject(Error.NO_ENTITLEMENTS.exception(Exception(e)))
                } else {
                    deferred.reject(Error.NETWORK.exception(Exception(e)))
                }
            }
        })
        appdataNetworking.queueDownload(download, true)
        return deferred.promise
    }

    enum class Error{
        NETWORK,
        ENTITLEMENTS_EXPIRED,
        NO_ENTITLEMENTS,
        ENTITLEMENTS_INVALID,
        UNKNOWN;

        /**
         * The exception is stored on the enum constant itself, which every caller shares, so each
         * call to exception overwrites the value seen by anyone holding that constant.
         */
        lateinit var exception: Exception

        /**
         * Returns the same constant so that the call can be passed straight into reject.
         */
        fun exception(e: Exception): Error {
            this.exception = e
            return this
        }
    }
}
