package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/**
 * Shows one purchase-flow page of the asset pack (paywall, sign-in, register or another asset page)
 * in a web view laid over [parentView]. The page talks back through the `PurchaseFlow` JavaScript
 * object; its requests go to the [Listener]. Purchases themselves are made by the listener through
 * the billing PurchaseManager, and access is never granted by the page.
 *
 * [htmlFile] gives the page when it is shown (null: the asset pack has no such page, and nothing is
 * shown). [initialContext] is the purchase flow type the page was opened for; [access] gives the
 * user's access state, handed to the page as context, again each time [paywallAccess] reports that
 * the access may have changed. While shown, the page hears of failed purchases through
 * [paywallIapContext]. [assetPackHtmlProvider] finds the other pages of the flow ([showPage]).
 */
class PurchaseFlowViewPresenter(
    private val htmlFile: () -> File?,
    private val parentView: ViewGroup,
    private val access: Single<String>,
    private val coroutineScope: CoroutineScope,
    val initialContext: String,
    private val configuration: Configuration,
    private val mediaUploadHelper: WebViewMediaUploadHelper?,
    private val assetPackHtmlProvider: AssetPackHtmlProvider? = null,
    private val paywallAccess: PaywallAccess? = null,
    private val paywallIapContext: PaywallIapContext? = null,
) : PaywallIapContext.PurchaseErrorListener {

    /**
     * A modal page of the library screen: the asset pack's [fileName] page (looked up when shown,
     * so a newer asset pack is used), which may close itself, for the purchase flow
     * [purchaseFlowType] ("" when the page is not opened for a purchase).
     */
    constructor(
        assetPackHtmlProvider: AssetPackHtmlProvider,
        fileName: AssetPackHtmlFile,
        parentView: ViewGroup,
        paywallAccess: PaywallAccess,
        paywallIapContext: PaywallIapContext,
        access: Single<String>,
        coroutineScope: CoroutineScope,
        purchaseFlowType: String,
    ) : this(
        htmlFile = { assetPackHtmlProvider.file(fileName) },
        parentView = parentView,
        access = access,
        coroutineScope = coroutineScope,
        initialContext = purchaseFlowType,
        configuration = Configuration(showCustomBorder = false, closeable = true),
        mediaUploadHelper = null,
        assetPackHtmlProvider = assetPackHtmlProvider,
        paywallAccess = paywallAccess,
        paywallIapContext = paywallIapContext,
    )

    /**
     * [showCustomBorder]: the page draws its own border; [closeable]: the page may close itself
     * (when false, the host screen closes it, e.g. with its top bar).
     */
    data class Configuration(val showCustomBorder: Boolean, val closeable: Boolean)

    /** What the page asks for. Called on the main thread. */
    interface Listener {
        fun onRestorePurchases()
        fun onSignInClicked()
        fun onRegisterClicked()
        fun onResetMeterClicked()
        fun onCloseViewRequest()
        fun onCloseButtonClicked()
        fun onStartPurchase(productIdentifier: String)
    }

    private var listener: Listener? = null
    private var webView: WebView? = null
    private var accessDisposable: Disposable? = null
    private var accessUpdatesDisposable: Disposable? = null
    private var pageParameters: Map<String, String> = emptyMap()

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Adds the web view over the parent and loads the page. Does nothing when already shown.
     * Returns whether the page is shown (false when the asset pack has no such page).
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun presentView(): Boolean {
        if (webView != null) return true
        val file = htmlFile() ?: run {
            Log.warn("Purchase flow page ($initialContext) is not in the asset pack")
            return false
        }
        val view = WebView(parentView.context)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        // The page and its scripts and images are files of the asset pack.
        view.settings.allowFileAccess = true
        view.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                updateContext()
            }
        }
        val uploadHelper = mediaUploadHelper
        if (uploadHelper != null) {
            view.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams,
                ): Boolean = uploadHelper.onShowFileChooser(filePathCallback, fileChooserParams)
            }
        }
        parentView.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView = view
        paywallIapContext?.setPurchaseErrorListener(this)
        accessUpdatesDisposable = paywallAccess?.accessUpdates?.subscribeBy(onNext = {
            coroutineScope.launch(Dispatchers.Main) { updateContext() }
        })
        view.loadUrl(Uri.fromFile(file).toString())
        return true
    }

    /**
     * Shows the page like [presentView] and hands it [parameters] (e.g. the query parameters of the
     * link that opened it) in its context. When the page is already shown, it gets the new context.
     */
    fun presentView(parameters: Map<String, String>): Boolean {
        pageParameters = parameters
        if (webView == null) return presentView()
        updateContext()
        return true
    }

    /** Loads another page of the same flow (e.g. sign-in opened from the paywall) in the shown view. */
    fun loadPage(file: File) {
        webView?.loadUrl(Uri.fromFile(file).toString())
    }

    /**
     * Loads the flow's [page] (e.g. sign-in opened from the paywall) in the shown view; false when
     * the asset pack has no such page.
     */
    fun showPage(page: AssetPackHtmlFile): Boolean {
        val file = assetPackHtmlProvider?.file(page) ?: run {
            Log.warn("No ${page.fileName} in the asset pack")
            return false
        }
        loadPage(file)
        return true
    }

    /** Removes the page (it can be shown again); with [animate] it fades out first. */
    fun dispose(animate: Boolean) {
        accessDisposable?.dispose()
        accessDisposable = null
        accessUpdatesDisposable?.dispose()
        accessUpdatesDisposable = null
        // The listener stays: a library screen's page is shown again with it after closing.
        val view = webView ?: return
        webView = null
        view.removeJavascriptInterface(BRIDGE_NAME)
        if (animate) {
            view.animate().alpha(0f).setDuration(FADE_OUT_MS).withEndAction { remove(view) }.start()
        } else {
            remove(view)
        }
    }

    private fun remove(view: WebView) {
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    override fun onPurchaseFailed(productIdentifier: String?) {
        callPage("purchaseFailed", JSONObject().put("productIdentifier", productIdentifier ?: JSONObject.NULL))
    }

    /** Hands the page its context (again) once the user's access state is known. */
    fun updateContext() {
        accessDisposable?.dispose()
        accessDisposable = access.subscribeBy(
            onError = { Log.warn("Purchase flow access state unavailable: $it") },
        ) { accessState ->
            coroutineScope.launch(Dispatchers.Main) {
                val context = JSONObject()
                    .put("context", initialContext)
                    .put("access", accessState)
                    .put("showCustomBorder", configuration.showCustomBorder)
                    .put("closeable", configuration.closeable)
                    .put("parameters", JSONObject(pageParameters))
                callPage("setPurchaseFlowContext", context)
            }
        }
    }

    // The argument is JSON, so page text is never built from raw strings.
    private fun callPage(function: String, argument: JSONObject) {
        val script = "if (typeof $function === 'function') { $function(${argument}); }"
        webView?.evaluateJavascript(script, null)
    }

    private fun onPage(action: Listener.() -> Unit) {
        // JavaScript calls arrive on a background thread.
        coroutineScope.launch(Dispatchers.Main) {
            listener?.action()
        }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun startPurchase(productIdentifier: String) = onPage { onStartPurchase(productIdentifier) }

        @JavascriptInterface
        fun restorePurchases() = onPage { onRestorePurchases() }

        @JavascriptInterface
        fun signIn() = onPage { onSignInClicked() }

        @JavascriptInterface
        fun register() = onPage { onRegisterClicked() }

        @JavascriptInterface
        fun resetMeter() = onPage { onResetMeterClicked() }

        @JavascriptInterface
        fun close() {
            if (configuration.closeable) onPage { onCloseViewRequest() }
        }

        @JavascriptInterface
        fun closeButtonClicked() {
            if (configuration.closeable) onPage { onCloseButtonClicked() }
        }
    }

    private companion object {
        const val BRIDGE_NAME = "PurchaseFlow"
        const val FADE_OUT_MS = 200L
    }
}
