package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import java.util.concurrent.ConcurrentHashMap

/**
 * The in-app purchase state one screen's paywall works with: the store's products by id, where
 * purchase errors go, and what happens when access has been synced after a purchase or restore.
 *
 * [shouldUseGlobalSyncLoadingIndicator] says whether a sync should show the app-wide loading
 * indicator (not while purchases are restored automatically at launch);
 * [onSyncAccessFinishedWithGlobalLoadingIndicator] is then told how it ended (true when an active
 * purchase was found).
 */
class PaywallIapContext(
    val shouldUseGlobalSyncLoadingIndicator: () -> Boolean,
    private val onSyncAccessFinishedWithGlobalLoadingIndicator: (InAppPurchaseDescriptions, Boolean) -> Unit,
) {
    /** Told when a purchase could not be made or processed. */
    interface PurchaseErrorListener {
        fun onPurchaseFailed(productIdentifier: String?)
    }

    private val products = ConcurrentHashMap<String, InAppBillingProduct>()
    private var purchaseErrorListener: PurchaseErrorListener? = null
    private var restoredActiveSubscriptionCallback: (() -> Unit)? = null

    /** Texts the paywall gave for the current purchase flow. */
    var descriptions: InAppPurchaseDescriptions = InAppPurchaseDescriptions()

    fun updateProducts(newProducts: Collection<InAppBillingProduct>) {
        newProducts.forEach { products[it.identifier] = it }
    }

    /** The store's product for [identifier], once its details have been loaded. */
    fun productForIdentifier(identifier: String): InAppBillingProduct? = products[identifier]

    fun setPurchaseErrorListener(listener: PurchaseErrorListener?) {
        purchaseErrorListener = listener
    }

    fun setRestoredActiveSubscriptionCallback(callback: (() -> Unit)?) {
        restoredActiveSubscriptionCallback = callback
    }

    fun purchaseFailed(productIdentifier: String?) {
        purchaseErrorListener?.onPurchaseFailed(productIdentifier)
    }

    /**
     * Access has been synced after a purchase or restore; [hadActivePurchase] is true when the
     * store had a purchase that the server was sent.
     */
    fun syncAccessFinished(hadActivePurchase: Boolean, showResult: Boolean) {
        if (hadActivePurchase) {
            restoredActiveSubscriptionCallback?.invoke()
        }
        if (showResult) {
            onSyncAccessFinishedWithGlobalLoadingIndicator(descriptions, hadActivePurchase)
        }
    }
}
