package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup
import com.android.billingclient.api.BillingClient
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.news.PurchaseFlowType
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Single
import kotlinx.coroutines.CoroutineScope

/**
 * Builds presenters for asset pages of the asset pack (pages named by the app config, shown in a
 * screen or a feed). Purchases and restores the pages ask for go through [purchaseManager]; with
 * no purchase manager they fail and the page is told so.
 */
class PurchaseFlowViewPresenterFactory(
    private val assetPackHtmlProvider: AssetPackHtmlProvider,
    private val fragmentContainer: ViewGroup,
    private val paywallIapContext: PaywallIapContext,
    private val access: Single<String>,
    private val purchaseManager: PurchaseManager?,
) {
    /**
     * A presenter for the asset page [assetName] in [container]; null when the asset pack has no
     * such page. [presenterDismissedCallback] is called after the page has closed itself.
     */
    fun presenterFromAsset(
        assetName: String,
        coroutineScope: CoroutineScope,
        container: ViewGroup = fragmentContainer,
        configuration: PurchaseFlowViewPresenter.Configuration,
        mediaUploadHelper: WebViewMediaUploadHelper?,
        presenterDismissedCallback: () -> Unit,
    ): PurchaseFlowViewPresenter? {
        val file = assetPackHtmlProvider.file(assetName) ?: run {
            Log.warn("No asset page '$assetName' in the asset pack")
            return null
        }
        val presenter = PurchaseFlowViewPresenter(
            htmlFile = file,
            parentView = container,
            access = access,
            coroutineScope = coroutineScope,
            initialContext = PurchaseFlowType.PURCHASE.value,
            configuration = configuration,
            mediaUploadHelper = mediaUploadHelper,
        )
        presenter.setListener(AssetPageListener(presenter, presenterDismissedCallback))
        return presenter
    }

    private inner class AssetPageListener(
        private val presenter: PurchaseFlowViewPresenter,
        private val presenterDismissedCallback: () -> Unit,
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
            showPage(AssetPackHtmlFile.SignInScreen)
        }

        override fun onRegisterClicked() {
            showPage(AssetPackHtmlFile.Register)
        }

        private fun showPage(page: AssetPackHtmlFile) {
            val file = assetPackHtmlProvider.file(page)
            if (file == null) {
                Log.warn("No ${page.fileName} in the asset pack")
                return
            }
            presenter.loadPage(file)
        }

        override fun onResetMeterClicked() {
            // Asset pages have no article meter; only the news reader's paywall has one.
            Log.warn("Meter reset requested from an asset page; asset pages have no meter")
        }

        override fun onCloseViewRequest() = close()

        override fun onCloseButtonClicked() = close()

        private fun close() {
            presenter.dispose(true)
            presenterDismissedCallback()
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
                manager.purchase(known)
                return
            }
            // The store's details are needed first: the product is looked up as a subscription,
            // then as a one-time product.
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
                    manager.purchase(product)
                } else {
                    loadProduct(manager, productIdentifier, types.drop(1))
                }
            }
        }
    }
}
