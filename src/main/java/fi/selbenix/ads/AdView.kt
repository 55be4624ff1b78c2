package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import fi.selbenix.common.Log
import java.io.File

/**
 * Shows an [Ad]: the `index.html` of its package in a WebView, with the ad service's mraid.js
 * served for any `mraid.js` the page asks for. A link the ad opens goes to [configure]'s link
 * opener, or else to the app that handles it. The page runs only while the view is on screen.
 */
@SuppressLint("ViewConstructor")
class AdView(context: Context) : FrameLayout(context) {
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    fun configure(ad: Ad, linkOpener: ((Uri) -> Unit)?) {
        webView?.let {
            removeView(it)
            it.destroy()
        }
        val view = WebView(context)
        view.settings.javaScriptEnabled = true
        view.settings.allowFileAccess = true
        view.webViewClient = AdWebViewClient(ad, linkOpener)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView = view
        view.loadUrl(Uri.fromFile(File(ad.directory, "index.html")).toString())
        // Paused until didAppear.
        view.onPause()
    }

    fun didAppear() {
        webView?.onResume()
    }

    fun didDisappear() {
        webView?.onPause()
    }

    fun dispose() {
        webView?.let {
            removeView(it)
            it.destroy()
        }
        webView = null
    }

    private inner class AdWebViewClient(
        private val ad: Ad,
        private val linkOpener: ((Uri) -> Unit)?,
    ) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            // The ad's own files load in place; anything else is a link out of the ad.
            if (uri.scheme == "file") {
                return false
            }
            if (linkOpener != null) {
                linkOpener.invoke(uri)
            } else {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: ActivityNotFoundException) {
                    Log.warn("No app opens the ad link $uri", e)
                }
            }
            return true
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (request.url.lastPathSegment != "mraid.js") {
                return null
            }
            val mraid = ad.mraidFile?.takeIf { it.isFile } ?: return null
            return WebResourceResponse("application/javascript", "UTF-8", mraid.inputStream())
        }
    }
}
