package fi.selbenix.ads

import android.webkit.WebView
import fi.selbenix.common.UiThreadExecutor

/**
 * A page's WebView that runs the ad service's mraid.js: native code calls into the page through
 * [evaluateJavascript], and ad views are laid over the page as children of [webView].
 */
open class MraidWebViewWrapper(val webView: WebView) {
    /** Runs [script] in the page on the main thread; its result is not read. */
    fun evaluateJavascript(script: String) {
        UiThreadExecutor.execute { webView.evaluateJavascript(script, null) }
    }
}
