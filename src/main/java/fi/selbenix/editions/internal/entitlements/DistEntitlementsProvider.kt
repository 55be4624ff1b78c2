/*
 * Keeps one cached entitlements authorization, fetched through a DistNetworkGateway and saved to a
 * cache file, and hands its blob to callers of authorizationBlob. On construction the cache file
 * is read on the background executor and applied on the main executor, but only if no
 * authorization is set by then. Each network update is numbered, and only the most recent one may
 * store its result, cache the raw response and notify listeners and queued blob callbacks.
 * Failures lead to sign-out, a product access reset or a notice to the JWT provider, depending on
 * the error and on whether authentication was tried.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Every access query answers HAS_ACCESS, so the provider's real output is the authorization blob
 * and the update and failure notices sent to listeners.
 */
internal class DistEntitlementsProvider(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val onClearAuthorization: (() -> Unit)?,
    private val onTokenAuthorizationReceived: ((String) -> Unit)?,
    issuesAuthorizationUrl: URL,
    appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val responseProcessor: DistAuthorizationResponseProcessor,
    private val cacheFile: File,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : IssueAccessInformationProvider, AuthorizationBlobProvider, IssueAccessInformationProvider.Listener {

    /**
     * The gateway gets the same credential providers and executors; the result of its promise
     * carries the parsed response, the raw response string and whether authentication was tried.
     */
    private val entitlementsGateway = DistNetworkGateway(
        httpAuthorizationProvider, maggioTokenProvider,
        issuesAuthorizationUrl, appdataNetworking, jwtProvider,
        mainThreadExecutor, backgroundExecutor
    )

    private val listeners = ArrayList<IssueAccessInformationProvider.Listener>()

    /**
     * Callers of authorizationBlob wait here until the next success, error or cache load, and each
     * one is called once before the list is cleared.
     */
    private val waitingAuthorizationBlobCallbacks = ArrayList<(jwt: String?, error: Exception?) -> Unit>()

    private var authorization: DistAuthorization? = null
    private val productAccessInformationProvider = ProductAccessInformationProvider.INSTANCE
    /**
     * Each update captures its own number; a handler whose number no longer matches is ignored.
     * For example, if updates 1 and 2 are started and update 1 resolves after update 2 began, the
     * counter is 2 and update 1's result is dropped.
     */
    private var promiseCounter = 0

    init {
        loadCachedAuthorization()
    }

    override val identifier: EntitlementsSource
        get() = EntitlementsSource.IAP

    override fun accessToEverything(): IssueAccess {
        // This provider does not handle this case
        return IssueAccess.HAS_ACCESS
    }

    override fun accessToIssue(entry: CatalogEntry): IssueAccess {
        // Never handled by this provider
        return IssueAccess.HAS_ACCESS
    }

    override fun accessToProduct(product: String): IssueAccess {
        // Never handled by this provider
        return IssueAccess.HAS_ACCESS
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        if (listener !in listeners) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    /**
     * An unexpired authorization is answered at once; otherwise the callback is queued and a new
     * update starts, which supersedes any update still pending.
     */
    override fun authorizationBlob(completion: (authorization: String?, error: Exception?) -> Unit) {
        authorization?.let {
            if (!it.hasExpired) {
                completion(it.blob, null)
                return
            }
        }
        waitingAuthorizationBlobCallbacks.add(completion)
        startNetworkUpdate()
    }

    /**
     * Refreshes the entitlements if required.
     */
    fun refreshEntitlements() {
        val authorization = this.authorization
        if (authorization == null || authorization.hasExpired) {
            startNetworkUpdate()
        }
    }

    /**
     * Passes the purchase details to the gateway, whatever the state of the cached authorization.
     */
    fun refreshEntitlements(purchaseDetails: String) {
        startNetworkUpdate(purchaseDetails)
    }

    /**
     * Forces refresh without regard to validity of cached entitlements.
     */
    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    /**
     * An update reported by any provider this object listens to triggers a full network refresh.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        forceRefreshOfEntitlements()
    }

    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        error: Exception
    ) {
        // Irrelevant here
    }

    // Clears the entitlements and fetches them again
    fun onSignOut() {
        signOut()
        startNetworkUpdate()
    }

    private fun startNetworkUpdate(purchaseDetails: String? = null) {
        val currentPromiseNumber = ++promiseCounter
        val networkPromise = entitlementsGateway.entitlements(purchaseDetails)
        networkPromise.successUi { result ->
            if (currentPromiseNumber == promiseCounter) {
                val response = result.response
                val responseString = result.responseString
                // handleResponse must run before the notifications so that queued callbacks
                // receive the new blob.
                handleResponse(response, result.didTryAuthentication)
                // The raw string is cached rather than the parsed object, so
                // loadCachedAuthorization can parse it again on the next start.
                cacheEntitlementsData(responseString)
                notifyListenersOfSuccess()
            }
        }.failUi { result ->
            if (currentPromiseNumber == promiseCounter) {
                // If authentication was attempted, tell the JWT provider that the token is not usable
                if (result.didTryAuthentication) {
                    when (result.error) {
                        DistNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            signOut()
                        }
                        DistNetworkGateway.Error.ENTITLEMENTS_INVALID -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            resetProductAccessInformation()
                        }
                        DistNetworkGateway.Error.NO_ENTITLEMENTS -> jwtProvider?.jwtDoesNotProvideEntitlements(null)
                        else -> {
                            Log.warn { result.toString() }
                        }
                    }
                } else if (result.error == DistNetworkGateway.Error.ENTITLEMENTS_INVALID) {
                    signOut()
                } else {
                    Log.warn { result.error.toString() }
                }
                // Every failure that reaches this point notifies listeners, and the queued blob
                // callbacks receive a null blob with the error.
                notifyListenersOfError(result.error.exception)
            }
        }
    }

    private fun handleResponse(response: DistAuthorizationResponse, didTryAuth: Boolean?) {
        // The authorization is stored before processing, so under BAD_CREDENTIALS signOut clears
        // it again straight away.
        this.authorization = response.authorization
        val result = responseProcessor.processResponse(response, didTryAuth)
        when (result) {
            DistAuthorizationResponseProcessor.Result.OK -> {
                // The bearer token is only forwarded for an OK result and only when it is not
                // blank.
                response.maggioBearerToken?.let {
                    if (it.isNotBlank()) {
                        onTokenAuthorizationReceived?.invoke(it)
                    }
                }
            }
            DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS -> signOut()
            else -> {
                Log.warn { "Could not handle result: $result" }
            }
        }
    }

    private fun cacheEntitlementsData(data: String) {
        // Writes run on the background executor, so the caller does not wait for disk access.
        backgroundExecutor.execute {
            Helpers.saveStringToDisk(cacheFile, data)
        }
    }

    private fun deleteCachedEntitlements() {
        authorization = null
        // Overwrites the cache file with an empty string instead of deleting it.
        cacheEntitlementsData("")
    }

    private fun loadCachedAuthorization() {
        backgroundExecutor.execute {
            val response = Helpers.loadStringFromDisk(cacheFile)?.let {
                DistAuthorizationResponseParser.parseResponse(it)
            }
            mainThreadExecutor.execute {
                // A network result already stored on the main thread takes priority over the
                // cached data that is read later.
                if (response != null && authorization == null) {
                    handleResponse(response, null)
                    notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
                }
            }
        }
    }

    private fun notifyListenersOfError(error: Exception) {
        // Make temp list to handle each listener being removed on method call
        listeners.toList().forEach { it.issueAccessInformationUpdateDidFailWithError(this, error) }
        notifyWaitingAuthorizationBlobCallbacks(null, error)
    }

    private fun notifyListenersOfSuccess() {
        // Make temp list to handle each listener being removed on method call
        listeners.toList().forEach { it.issueAccessInformationProviderDidUpdateAccessInformation(this) }
        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
    }

    private fun notifyWaitingAuthorizationBlobCallbacks(jwt: String?, error: Exception?) {
        // Iterates over a copy of the list, then clears the original.
        waitingAuthorizationBlobCallbacks.toList().forEach { it(jwt, error) }
        waitingAuthorizationBlobCallbacks.clear()
    }

    private fun resetProductAccessInformation() {
        // The cast selects the overload that takes a nullable String.
        productAccessInformationProvider.setProductAccessInformation(null as String?)
    }

    private fun signOut() {
        // Clears the authorization and resets the entitlements handling
        onClearAuthorization?.also { it() }
        resetProductAccessInformation()
        deleteCachedEntitlements()
    }

    /**
     * Starts an update whatever the cached state is, the same as
     * refreshEntitlementsIgnoringExpiry.
     */
    fun forceRefreshOfEntitlements() {
        startNetworkUpdate()
    }
}
