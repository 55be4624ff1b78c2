/*
 * Sends one entitlements request per entitlements() call and reports it through a Kovenant
 * promise. The promise is created at once, then work moves to the main thread, where the JWT
 * provider, if there is one, is asked for a JWT. send() then reads the other credentials, builds
 * the form body and queues a POST. Its completion either rejects with an Error chosen from the
 * HTTP status, or parses a 2xx body on the background executor and resolves. Each Success and
 * Failure records whether any credential went out, so callers can tell bad credentials from an
 * anonymous request.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.concurrent.Executor
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Requests the user's entitlements (the authorization blob) from the distribution service: a
 * form-encoded POST to the issues-authorization URL with whatever credentials there are, the HTTP
 * authorization as the Authorization header, and the app token (`token`), a JWT (`jwt`) and a
 * purchase receipt (`purchase_details`) as fields. 2xx is parsed; 400 means the credentials are
 * invalid, 401 that they have expired, 403 that they grant nothing.
 */
internal class DistNetworkGateway(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val issuesAuthorizationUrl: URL,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) {
    /**
     * The status mapping in send() picks NETWORK and the three ENTITLEMENTS/NO_ENTITLEMENTS kinds;
     * UNKNOWN means a 2xx body the parser could not read.
     */
    enum class Error {
        NETWORK,
        ENTITLEMENTS_EXPIRED,
        NO_ENTITLEMENTS,
        ENTITLEMENTS_INVALID,
        UNKNOWN;

        /**
         * A new Exception on each read, e.g. "Entitlements request failed: NETWORK".
         */
        val exception: Exception
            get() = Exception("Entitlements request failed: $name")
    }

    /**
     * responseString is the raw 2xx body that response was parsed from.
     */
    data class Success(
        val response: DistAuthorizationResponse,
        val responseString: String,
        val didTryAuthentication: Boolean
    )

    /**
     * didTryAuthentication is kept on failure too, so a rejection can be judged by whether
     * credentials were sent.
     */
    data class Failure(val error: Error, val didTryAuthentication: Boolean)

    /** Sends the request (asking the JWT provider first, on the main thread) and parses the answer. */
    fun entitlements(purchaseDetails: String?): Promise<Success, Failure> {
        /**
         * Created before the thread hop so the promise can be returned at once; it is settled
         * later from the download callback or the background executor.
         */
        val deferred = deferred<Success, Failure>()
        mainThreadExecutor.execute {
            val jwtProvider = jwtProvider
            if (jwtProvider == null) {
                send(null, purchaseDetails, deferred)
            } else {
                // A null guid asks for a JWT not tied to any issue; the request is sent even when
                // no JWT comes back, and the reason is only logged.
                jwtProvider.provideValidJwt(null) { jwt, exception ->
                    if (jwt == null) Log.info { "Entitlements without a JWT: $exception" }
                    send(jwt, purchaseDetails, deferred)
                }
            }
        }
        return deferred.promise
    }

    private fun send(jwt: String?, purchaseDetails: String?, deferred: Deferred<Success, Failure>) {
        // Both providers are called at send time, so the request carries the credentials current
        // at that moment.
        val authorization = httpAuthorizationProvider()
        val fields = listOfNotNull(
            maggioTokenProvider()?.let { "token" to it },
            jwt?.let { "jwt" to it },
            purchaseDetails?.let { "purchase_details" to it }
        )
        // Any one credential counts: e.g. only a purchase receipt gives true, while no header and
        // no fields give false.
        val didTryAuthentication = authorization != null || fields.isNotEmpty()

        val download = appdataNetworking.downloadToMemory(issuesAuthorizationUrl)
        download.setRequestMethod(URLDownload.RequestMethod.POST)
        download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
        if (authorization != null) {
            download.setRequestHeader("Authorization", authorization)
        }
        // Values are percent-encoded with Uri.encode and joined with "&"; with no fields the body
        // is empty. E.g. token "a b" becomes token=a%20b.
        download.setBytesToUpload(fields.joinToString("&") { (name, value) -> "$name=${Uri.encode(value)}" }.toByteArray(Charsets.UTF_8))
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                val status = download.getHttpStatusCode()
                val error = when {
                    // A 2xx status counts only if the download also reports success; a failed 2xx,
                    // like a 404 or 500, ends up as NETWORK.
                    success && status / 100 == 2 -> null
                    status == 400 -> Error.ENTITLEMENTS_INVALID
                    status == 401 -> Error.ENTITLEMENTS_EXPIRED
                    status == 403 -> Error.NO_ENTITLEMENTS
                    else -> Error.NETWORK
                }
                if (error != null) {
                    Log.warn { "Entitlements request failed: $status $e" }
                    deferred.reject(Failure(error, didTryAuthentication))
                    // Returning here means the body is never read or parsed for an error status.
                    return
                }
                val body = download.getResponseAsUTF8String()
                // Parsing runs on the background executor, not in the download callback.
                backgroundExecutor.execute {
                    val response = DistAuthorizationResponseParser.parseResponse(body)
                    if (response != null) {
                        deferred.resolve(Success(response, body, didTryAuthentication))
                    } else {
                        deferred.reject(Failure(Error.UNKNOWN, didTryAuthentication))
                    }
                }
            }
        })
        appdataNetworking.queueDownload(download, true)
    }
}
