/*
 * Runs the paywall UI for one news article in the reader: a meter strip above the page, an overlay
 * that adjusts the article web view, and an HTML purchase flow shown over the content. On
 * construction it registers with the shared paywall for state and article-access changes. Each
 * change rebuilds a view model and pushes it to the paywall screen, the strip and the overlay.
 * Purchase-flow callbacks open subscribe, register or sign-in screens, start purchases or
 * restores, and close the flow. onDestroy must be called to dispose subscriptions and remove the
 * state listener.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.news.analytics.onPaymeterGetAccessTapped
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.util.UUID

/**
 * The activity must also be a LifecycleOwner, because showPaywall casts it to get a coroutine
 * scope; any other activity throws ClassCastException when a flow opens.
 */
internal class NewsArticleReaderPaywallController(
    private val context: Activity,
    private val article: NewsArticle,
    private val httpServerPort: Int,
    private val meterContainerView: ViewGroup,
    private val overlayContainer: ViewGroup,
    private val webViewHolder: WebViewHolder,
    newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration,
) : PurchaseFlowViewPresenter.Listener, NewsPaywallArticleAccessStateListener, NewsPaywallStateListener, PaywallInfoProvider, PaywallMeterOverlay.Listener {

    val resources: Resources = context.resources
    /**
     * Emits only when the close button dismisses a flow that was opened in paywall context, so the
     * host can leave the article.
     */
    private val closeSubject = PublishSubject.create<Unit>()
    val closeListener: Observable<Unit>
        get() = closeSubject
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    /**
     * Has no deduplication, so it can emit more than once if several access changes each resolve
     * to HasAccess.
     */
    private val articleBecameAccessibleSubject = PublishSubject.create<Unit>()
    val articleBecameAccessibleListener: Observable<Unit>
        get() = articleBecameAccessibleSubject
    /**
     * Read once at construction; when null, no strip or listeners are set up and access lookups
     * fall back to "unknown".
     */
    val paywall: NewsPaywall? = NewsPaywallHolder.paywall
    private val newsPaywallHtmlProvider: AssetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier({ context })
    val paywallViewModelProvider: ViewModelProvider = ViewModelProvider(paywall, newsPaywallHtmlProvider)

    /**
     * Entitlements are read through a lambda, so each use sees the current value; purchase results
     * are forwarded to the restore notifier.
     */
    private val paywallIapContext: PaywallIapContext = PaywallIapContext(
        { Provider.entitlements.value },
    ) { inAppPurchaseDescriptions, purchaseTypeIsRestore ->
        subscriptionRestoreUiNotifier.notifyUserIfNeeded(inAppPurchaseDescriptions, purchaseTypeIsRestore)
    }

    private val productDetailManagerProvider = PurchaseManagerProvider
    /**
     * May be null, in which case restore and purchase requests do nothing.
     */
    private val purchaseManager: PurchaseManager? = productDetailManagerProvider.productDetailManager(context, paywallIapContext)
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    /**
     * Assigned in init, which runs after every property initializer above because it comes last in
     * the class.
     */
    private val paywallMeterOverlay: PaywallMeterOverlay

    private val disposeBag: CompositeDisposable
    /**
     * Stays null without a paywall, so strip updates go through safe calls.
     */
    private var paywallMeterStripView: PaywallMeterStripView? = null

    /**
     * The Get Access button opens the subscribe screen with no extra context and then records the
     * analytics event.
     */
    private fun onGetAccessTapped(view: View) {
        onPaywallMeterSubscribe(emptyMap())
        onPaymeterGetAccessTapped(article)
    }

    private fun showPaywall(
        fileUrl: File,
        type: PurchaseFlowType,
        additionalContext: Map<String, String> = emptyMap(),
    ) {
        // The presenter gets type.value as its initial context, which onCloseButtonClicked later
        // compares to tell a blocking paywall from a screen the user opened.
        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            htmlFile = { fileUrl },
            parentView = overlayContainer,
            access = paywall?.accessHtmlContextStateForArticle(article) ?: Single.just("unknown"),
            coroutineScope = (context as LifecycleOwner).lifecycleScope,
            initialContext = type.value,
            configuration = PurchaseFlowViewPresenter.Configuration(showCustomBorder = false, closeable = true),
            mediaUploadHelper = null,
            assetPackHtmlProvider = newsPaywallHtmlProvider,
            paywallAccess = paywall,
            paywallIapContext = paywallIapContext,
        ).also {
            it.setListener(this)
            it.presentView(additionalContext)
        }
    }

    private fun showPaywallRegister(additionalContext: Map<String, String> = emptyMap()) {
        // Returns without showing anything if the asset pack has no register file; sign-in and
        // subscribe follow the same rule.
        showPaywall(newsPaywallHtmlProvider.registerFile ?: return, PurchaseFlowType.PURCHASE_FLOW_CONTEXT_REGISTER, additionalContext)
    }

    fun showPaywallSignIn(additionalContext: Map<String, String> = emptyMap()) {
        showPaywall(newsPaywallHtmlProvider.signInScreenFile ?: return, PurchaseFlowType.PURCHASE_FLOW_CONTEXT_SIGN_IN, additionalContext)
    }

    private fun showPaywallSubscribe(additionalContext: Map<String, String> = emptyMap()) {
        showPaywall(newsPaywallHtmlProvider.paywallScreenFile ?: return, PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PURCHASE, additionalContext)
    }

    /**
     * Each emitted view model updates the paywall screen, then the strip, then the overlay; the
     * subscription lives in disposeBag until onDestroy.
     */
    fun updatePaywallForArticle(article: NewsArticle) {
        paywallViewModelProvider.viewModel(article)
            .subscribeBy {
                updatePaywallScreen(it.paywallFile)
                updateMeterStrip(it.meterStripText, it.meterStripGetAccessText)
                paywallMeterOverlay.adjustViewsForPaywall(
                    it,
                    webViewHolder.containerView,
                    webViewHolder.webView,
                    this.article,
                    false,
                )
            }
            .disposeIn(disposeBag)
    }

    /**
     * For example, non-null text sets the container to the strip height dimension and fills in
     * both labels, while null text sets the height to 0 and hides the strip.
     */
    private fun updateMeterStrip(text: String?, getAccessText: String?) {
        if (text != null) {
            val height = resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height)
            updateMeterVerticalSpace(height)
            paywallMeterStripView?.text = text
            paywallMeterStripView?.setGetAccessText(getAccessText)
        } else {
            updateMeterVerticalSpace(0)
        }
    }

    private fun updateMeterVerticalSpace(spaceInPixels: Int) {
        // Only the height field of existing layout params is changed; if the container has none,
        // nothing happens.
        meterContainerView.layoutParams?.apply {
            height = spaceInPixels
        }
    }

    private fun updatePaywallScreen(paywallFile: File?) {
        // A purchase flow view is already shown
        if (purchaseFlowViewPresenter != null) return

        // A null file means the view model has no blocking screen for this article.
        paywallFile ?: return
        showPaywall(paywallFile, PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL)
    }

    // NewsPaywallArticleAccessStateListener
    override fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID) {
        // The state lookup uses this controller's article, not the uuid parameter.
        newsPaywall.accessStateForArticle(this.article).subscribeBy { state ->
            if (state is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
                // The article can be opened through the meter, so request metered access from the paywall.
                newsPaywall.requestMeteredAccessToArticle(this.article)
            }
            // Metered access is requested before the refresh, so the refreshed view model is built
            // after that request.
            updatePaywallForArticle(this.article)
            // Listeners are told only after the paywall UI has been refreshed.
            if (state is NewsArticleAccessState.HasAccess) {
                articleBecameAccessibleSubject.onNext(Unit)
            }
        }.disposeIn(disposeBag)
    }

    // NewsPaywallStateListener
    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        updatePaywallForArticle(this.article)
    }

    // PaywallMeterOverlay.Listener
    override fun onPaywallMeterSubscribe(additionalContext: Map<String, String>) {
        showPaywallSubscribe(additionalContext)
    }

    override fun onPaywallMeterRegister(additionalContext: Map<String, String>) {
        showPaywallRegister(additionalContext)
    }

    override fun onPaywallMeterSignIn(additionalContext: Map<String, String>) {
        showPaywallSignIn(additionalContext)
    }

    // PurchaseFlowViewPresenter.Listener

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onSignInClicked() {
    }

    override fun onRegisterClicked() {
    }

    /**
     * The presenter reference is cleared so the next view-model update can show the paywall screen
     * again after the meter reset.
     */
    override fun onResetMeterClicked() {
        purchaseFlowViewPresenter?.dispose(animate = true)
        purchaseFlowViewPresenter = null
        paywall?.debug_resetMeter()
    }

    /**
     * Clearing the reference lets a later state change reopen the paywall screen through
     * updatePaywallScreen.
     */
    override fun onCloseViewRequest() {
        purchaseFlowViewPresenter?.dispose(animate = true)
        purchaseFlowViewPresenter = null
    }

    override fun onCloseButtonClicked() {
        // For example, a flow opened in paywall context is removed without animation and
        // closeSubject fires. A subscribe, register or sign-in flow animates out and the article
        // stays open.
        val paywallWillRemain = purchaseFlowViewPresenter?.initialContext == PurchaseFlowType.PURCHASE_FLOW_CONTEXT_PAYWALL.value
        purchaseFlowViewPresenter?.dispose(animate = !paywallWillRemain)
        purchaseFlowViewPresenter = null
        if (paywallWillRemain) closeSubject.onNext(Unit)
    }

    override fun onStartPurchase(productIdentifier: String) {
        // Unknown product identifiers are ignored. The current presenter is set as the error
        // listener before the purchase starts, so failures reach the screen that started it.
        val product = paywallIapContext.productForIdentifier(productIdentifier) ?: return
        paywallIapContext.setPurchaseErrorListener(purchaseFlowViewPresenter)
        purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
    }

    // PaywallInfoProvider

    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        // Intentionally does nothing
    }

    fun onDestroy() {
        disposeBag.dispose()
        paywall?.removeStateListener(this)
    }

    init {
        // The overlay gets this controller as both its listeners plus the same access-state source
        // that purchase flows use.
        paywallMeterOverlay = PaywallMeterOverlay(
            context,
            globalKeyValueStore,
            this,
            this,
            paywallIapContext,
            paywall?.accessHtmlContextStateForArticle(article) ?: Single.just("unknown"),
        )
        disposeBag = CompositeDisposable()
        if (paywall != null) {
            // Both colors are resolved for the current theme once, at construction.
            val backgroundColor: Int = newsArticlesDisplayConfiguration.paymeterBackgroundColor.colorForCurrentTheme(context)
            val textColor: Int = newsArticlesDisplayConfiguration.paymeterTextColor.colorForCurrentTheme(context)

            paywallMeterStripView = PaywallMeterStripView(context, backgroundColor, textColor).also {
                it.setOnGetAccessClickListener { view -> onGetAccessTapped(view) }
                meterContainerView.addView(it)
            }

            // Registration comes last, so callbacks can arrive only after the strip and disposeBag
            // exist.
            paywall.addStateListener(this)
            paywall.addArticleListener(this, article.uuid())
        }
    }
}
