package fi.selbenix.maggio.library.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult
import fi.selbenix.maggio.library.billing.operations.ProductDetails
import fi.selbenix.maggio.library.billing.operations.RestorePurchases
import fi.selbenix.maggio.library.billing.operations.processPurchaseForDist
import fi.selbenix.maggio.library.paywall.PaywallIapContext

/**
 * Buys and restores in-app products through Play Billing and hands the store's purchases to the
 * distribution service, which alone decides the user's access (DistEntitlementsProvider).
 * Until the billing service is connected nothing can be bought or restored: the user stays
 * without purchased access ("unpaid").
 */
class PurchaseManager(
    private val activity: Activity,
    private val paywallIapContext: PaywallIapContext,
    billingClientFactory: (PurchasesUpdatedListener) -> BillingClient = { listener -> defaultBillingClient(activity, listener) },
) : PurchasesUpdatedListener {

    /** Makes the purchase manager of one screen. */
    fun interface Factory {
        fun create(activity: Activity, paywallIapContext: PaywallIapContext): PurchaseManager?
    }

    private val billingClient: BillingClient = billingClientFactory(this)
    private var connecting = false
    private var disposed = false
    private val waitingForConnection = mutableListOf<(Boolean) -> Unit>()
    private var productInPurchase: InAppBillingProduct? = null

    init {
        connect()
    }

    /** Connects to the billing service; the waiting actions run when that succeeds or fails. */
    private fun connect() {
        if (connecting || disposed) {
            return
        }
        connecting = true
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                ExecutorPool.uiExecutor.execute {
                    connecting = false
                    val ready = result.responseCode == BillingClient.BillingResponseCode.OK
                    if (!ready) {
                        Log.warn("Billing unavailable: ${result.responseCode} ${result.debugMessage}")
                    }
                    runWaiting(ready && !disposed)
                }
            }

            override fun onBillingServiceDisconnected() {
                ExecutorPool.uiExecutor.execute {
                    connecting = false
                    runWaiting(false)
                }
            }
        })
    }

    private fun runWaiting(ready: Boolean) {
        val actions = waitingForConnection.toList()
        waitingForConnection.clear()
        actions.forEach { it(ready) }
    }

    /**
     * Runs [action] with true once the billing service is connected, or with false when it cannot
     * be (a lost or failed connection is tried again for each new action).
     */
    private fun whenReady(action: (Boolean) -> Unit) {
        when {
            disposed -> action(false)
            billingClient.isReady -> action(true)
            else -> {
                waitingForConnection.add(action)
                connect()
            }
        }
    }

    /** Loads the store's details of [identifiers] (of [type], "inapp" or "subs") into the paywall context. */
    fun loadProducts(identifiers: List<String>, type: String, completion: (List<InAppBillingProduct>?) -> Unit) {
        whenReady { ready ->
            if (!ready) {
                completion(null)
                return@whenReady
            }
            ProductDetails.updateProductDetails(billingClient, type, ArrayList(identifiers), object : ProductDetails.UpdateProductsResult {
                override fun productsUpdated(products: ArrayList<InAppBillingProduct>) {
                    paywallIapContext.updateProducts(products)
                    completion(products)
                }

                override fun productUpdateFailed() = completion(null)
            })
        }
    }

    /** Starts the store's purchase flow for [product]; [oldPurchaseToken] replaces that subscription. */
    fun purchase(product: InAppBillingProduct, oldPurchaseToken: String? = null) {
        whenReady { ready ->
            val skuDetails = product.skuDetails
            if (!ready || skuDetails == null) {
                paywallIapContext.purchaseFailed(product.identifier)
                return@whenReady
            }
            val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
            if (oldPurchaseToken != null) {
                params.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchaseToken).build()
                )
            }
            productInPurchase = product
            val result = billingClient.launchBillingFlow(activity, params.build())
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                productInPurchase = null
                paywallIapContext.purchaseFailed(product.identifier)
            }
        }
    }

    /** The user's active subscriptions as the store reports them; an empty list when it cannot tell. */
    fun activeSubscriptions(completion: (List<Purchase>) -> Unit) {
        whenReady { ready ->
            if (!ready) {
                completion(emptyList())
                return@whenReady
            }
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            billingClient.queryPurchasesAsync(params) { result, purchases ->
                val active = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                } else {
                    emptyList()
                }
                ExecutorPool.uiExecutor.execute { completion(active) }
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        ExecutorPool.uiExecutor.execute {
            val product = productInPurchase ?: return@execute
            productInPurchase = null
            processPurchaseForDist(billingClient, product, result, purchases, object : DistProcessPurchaseResult {
                override fun purchaseCanceled() {
                    Log.info("Purchase of ${product.identifier} canceled")
                }

                override fun purchaseProcessingFailed() = paywallIapContext.purchaseFailed(product.identifier)

                override fun purchaseProcessedForDist(purchaseInfo: String) {
                    sendToDistributionService(purchaseInfo, showResult = true)
                }
            })
        }
    }

    /**
     * Asks the store for the user's purchases and sends them to the distribution service.
     * [automatic] restores (at launch) tell the user nothing; [completion] gets true when the
     * store had purchases and the server answered.
     */
    @JvmOverloads
    fun restorePurchases(automatic: Boolean = false, completion: ((Boolean) -> Unit)? = null) {
        val showResult = !automatic && paywallIapContext.shouldUseGlobalSyncLoadingIndicator()
        whenReady { ready ->
            if (!ready) {
                paywallIapContext.syncAccessFinished(false, showResult)
                completion?.invoke(false)
                return@whenReady
            }
            RestorePurchases.restorePurchasesForDist(billingClient, object : RestorePurchases.RestorePurchasesResult {
                override fun restoreFailed() {
                    paywallIapContext.syncAccessFinished(false, showResult)
                    completion?.invoke(false)
                }

                override fun restoredSuccessfully(jsonString: String) {
                    if (jsonString.isEmpty()) {
                        paywallIapContext.syncAccessFinished(false, showResult)
                        completion?.invoke(false)
                    } else {
                        sendToDistributionService(jsonString, showResult, completion)
                    }
                }
            })
        }
    }

    /** The server checks the purchases with the store and answers with the user's entitlements. */
    private fun sendToDistributionService(purchaseInfo: String, showResult: Boolean, completion: ((Boolean) -> Unit)? = null) {
        val entitlements = DistEntitlementsProviderHolder.distEntitlementsProvider
        if (entitlements == null) {
            Log.warn("No entitlements provider for purchases")
            paywallIapContext.syncAccessFinished(false, showResult)
            completion?.invoke(false)
            return
        }
        entitlements.addAccessInformationUpdatesListener(object : IssueAccessInformationProvider.Listener {
            override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
                entitlements.removeAccessInformationUpdatesListener(this)
                paywallIapContext.syncAccessFinished(true, showResult)
                completion?.invoke(true)
            }

            override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception) {
                entitlements.removeAccessInformationUpdatesListener(this)
                paywallIapContext.syncAccessFinished(false, showResult)
                completion?.invoke(false)
            }
        })
        entitlements.refreshEntitlements(purchaseInfo)
    }

    fun dispose() {
        disposed = true
        runWaiting(false)
        billingClient.endConnection()
    }

    companion object {
        fun defaultBillingClient(activity: Activity, listener: PurchasesUpdatedListener): BillingClient =
            BillingClient.newBuilder(activity.applicationContext)
                .setListener(listener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()
    }
}

/**
 * Buys [product]; when it is a subscription and the user already has another active subscription,
 * the new one replaces it (Play lets a user hold only one subscription of the app's group).
 */
fun PurchaseManager.purchaseWithSubscriptionUpgradeCheck(product: InAppBillingProduct) {
    if (product.type != BillingClient.ProductType.SUBS) {
        purchase(product)
        return
    }
    activeSubscriptions { subscriptions ->
        val current = subscriptions.firstOrNull { product.identifier !in it.products }
        val alreadyOwned = subscriptions.any { product.identifier in it.products }
        when {
            alreadyOwned -> restorePurchases()
            current != null -> purchase(product, current.purchaseToken)
            else -> purchase(product)
        }
    }
}

/** Makes the purchase managers with the real Play Billing client. */
object PurchaseManagerProvider : PurchaseManager.Factory {
    override fun create(activity: Activity, paywallIapContext: PaywallIapContext): PurchaseManager =
        PurchaseManager(activity, paywallIapContext)

    fun productDetailManager(activity: Activity, paywallIapContext: PaywallIapContext): PurchaseManager =
        create(activity, paywallIapContext)
}
