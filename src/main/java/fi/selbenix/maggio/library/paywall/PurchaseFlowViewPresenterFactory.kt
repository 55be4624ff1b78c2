package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.news.PurchaseFlowType
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Single
import kotlinx.coroutines.CoroutineScope

/**
 * Builds presenters for asset pages of the asset pack (pages named by the app config, shown in a
 * screen or a feed). Purchases and restores the pages ask for go through [purchaseManager]; with
 * no purchase manager they fail and the page is told so. The pages get their context again when
 * [paywallAccess] reports an access change.
 */
class PurchaseFlowViewPresenterFactory(
    private val assetPackHtmlProvider: AssetPackHtmlProvider,
    private val fragmentContainer: ViewGroup,
    private val paywallAccess: PaywallAccess?,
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
            htmlFile = { file },
            parentView = container,
            access = access,
            coroutineScope = coroutineScope,
            initialContext = PurchaseFlowType.PURCHASE.value,
            configuration = configuration,
            mediaUploadHelper = mediaUploadHelper,
            assetPackHtmlProvider = assetPackHtmlProvider,
            paywallAccess = paywallAccess,
            paywallIapContext = paywallIapContext,
        )
        presenter.setListener(PurchaseFlowInteractor(presenter, purchaseManager, paywallIapContext, presenterDismissedCallback))
        return presenter
    }
}
