package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.rxjava.Single
import org.json.JSONObject
import java.io.File

/**
 * The asset pack's page laid over the end of an article in the reader: the paywall overlay when the
 * article cannot be read (over the whole lower part, so the article is not read past its start), or
 * the meter's notice on the last free article (shown once per article; [keyValueStore] remembers).
 * The page asks through the `PaywallOverlay` JavaScript object to subscribe, sign in or register
 * ([listener]); it gets the user's access ([access]) as its context.
 */
class PaywallMeterOverlay(
    private val context: Activity,
    private val keyValueStore: KeyValueStore,
    private val listener: Listener,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val paywallIapContext: PaywallIapContext,
    private val access: Single<String>,
) {
    interface Listener {
        fun onPaywallMeterSubscribe(additionalContext: Map<String, String>)
        fun onPaywallMeterRegister(additionalContext: Map<String, String>)
        fun onPaywallMeterSignIn(additionalContext: Map<String, String>)
    }

    private var overlay: WebView? = null
    private var shownFile: File? = null

    /** Shows the overlay [viewModel] calls for over [containerView] (the article's [webView] stays under it), or removes it. */
    @SuppressLint("SetJavaScriptEnabled")
    fun adjustViewsForPaywall(
        viewModel: ViewModel,
        containerView: ViewGroup,
        webView: WebView,
        article: NewsArticle,
        animated: Boolean,
    ) {
        val meterNoticeKey = "paywall_meter_overlay_shown_${article.uuid()}"
        val file = viewModel.paywallOverlayFile
            ?: viewModel.meterOverlayFile?.takeIf { keyValueStore.getString(meterNoticeKey) == null }
        if (file == shownFile) return
        remove(containerView)
        file ?: return
        if (file == viewModel.meterOverlayFile) keyValueStore.setString(meterNoticeKey, "1")
        val view = WebView(context)
        view.settings.javaScriptEnabled = true
        view.settings.allowFileAccess = true
        view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                access.subscribeBy(onSuccess = { state ->
                    val pageContext = JSONObject().put("access", state).put("article", article.uuid().toString())
                    view.evaluateJavascript("window.paywallContext = $pageContext;", null)
                })
            }
        }
        view.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        val height = (webView.height.takeIf { it > 0 } ?: containerView.height) * 2 / 3
        containerView.addView(
            view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height.takeIf { it > 0 } ?: ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM),
        )
        view.loadUrl(Uri.fromFile(file).toString())
        overlay = view
        shownFile = file
    }

    private fun remove(containerView: ViewGroup) {
        overlay?.let {
            containerView.removeView(it)
            it.destroy()
        }
        overlay = null
        shownFile = null
    }

    private inner class Bridge {
        @JavascriptInterface
        fun subscribe() = UiThreadExecutor.execute { listener.onPaywallMeterSubscribe(emptyMap()) }

        @JavascriptInterface
        fun signIn() = UiThreadExecutor.execute { listener.onPaywallMeterSignIn(emptyMap()) }

        @JavascriptInterface
        fun register() = UiThreadExecutor.execute { listener.onPaywallMeterRegister(emptyMap()) }
    }

    private companion object {
        const val BRIDGE_NAME = "PaywallOverlay"
    }
}
