package fi.selbenix.maggio.library.paywall

import com.android.billingclient.api.BillingClient
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck

/**
 * Carries out what a purchase-flow page asks for: purchases and restores go through
 * [purchaseManager] (none: they fail and the page is told so), sign-in and register open those
 * pages of the flow in the same view, and closing removes the page and then calls
 * [presenterDismissedCallback], when given. Access itself comes only from the server's answer to
 * the purchases (see PurchaseManager).
 */
class PurchaseFlowInteractor(
    private val presenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext,
    private val presenterDismissedCallback: (() -> Unit)?,
) : PurchaseFlowViewPresenter.Listener {

    override fun onRestorePurchases() {
        val manager = purchaseManager
        if (manager == null) {
            paywallIapContext.syncAccessFinished(false, paywallIapContext.shouldUseGlobalSyncLoadingIndicator())
            return
        }
        manager.restorePurchases()
    }

    override fun onSignInClicked() {
        presenter.showPage(AssetPackHtmlFile.SignInScreen)
    }

    override fun onRegisterClicked() {
        presenter.showPage(AssetPackHtmlFile.Register)
    }

    override fun onResetMeterClicked() {
        // Only the news reader's paywall has an article meter; these pages have none.
        Log.warn("Meter reset requested from a page without an article meter")
    }

    override fun onCloseViewRequest() = close()

    override fun onCloseButtonClicked() = close()

    private fun close() {
        presenter.dispose(true)
        presenterDismissedCallback?.invoke()
    }

    override fun onStartPurchase(productIdentifier: String) {
        // Errors of this purchase go back to the page that started it.
        paywallIapContext.setPurchaseErrorListener(presenter)
        val manager = purchaseManager
        if (manager == null) {
            paywallIapContext.purchaseFailed(productIdentifier)
            return
        }
        val known = paywallIapContext.productForIdentifier(productIdentifier)
        if (known != null) {
            manager.purchaseWithSubscriptionUpgradeCheck(known)
            return
        }
        // The store's details are needed first: the product is looked up as a subscription, then
        // as a one-time product.
        loadProduct(manager, productIdentifier, listOf(BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP))
    }

    private fun loadProduct(manager: PurchaseManager, productIdentifier: String, types: List<String>) {
        val type = types.firstOrNull() ?: run {
            paywallIapContext.purchaseFailed(productIdentifier)
            return
        }
        manager.loadProducts(listOf(productIdentifier), type) { products: List<InAppBillingProduct>? ->
            val product = products?.firstOrNull { it.identifier == productIdentifier }
            if (product != null) {
                manager.purchaseWithSubscriptionUpgradeCheck(product)
            } else {
                loadProduct(manager, productIdentifier, types.drop(1))
            }
        }
    }
}
