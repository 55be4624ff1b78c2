package fi.selbenix.maggio.library.localnews

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local-news editor: the asset pack's page [EDITOR_PAGE] in a web view over [container],
 * served by [httpServer] (so the page also gets the mraid.js with the picked areas). The page lists
 * the areas of [tabGroupConfig] (the group's tabs) through the `LocalNewsEditor` JavaScript object,
 * which also takes the user's picks (kept by the local-news id list) and the close button.
 */
class LocalNewsEditorPresenter(
    private val tabGroupConfig: TabGroupConfig,
    private val httpServer: NewsArticleHttpServer,
    private val container: ViewGroup,
    private val assetPackHtmlProvider: AssetPackHtmlProvider,
) {
    /** Told on the main thread when the user closes the editor. */
    interface Listener {
        fun onCloseButtonClicked(forceRefresh: Boolean)
    }

    private var listener: Listener? = null
    private var webView: WebView? = null
    private var idsChanged = false

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Shows the editor page on [screen]; a shown page is replaced. Nothing shows without the page in the asset pack. */
    @SuppressLint("SetJavaScriptEnabled")
    fun openEditorAt(screen: Screen) {
        dispose()
        if (assetPackHtmlProvider.file(EDITOR_PAGE) == null) {
            Log.warn("Local news editor page is not in the asset pack")
            return
        }
        val view = WebView(container.context)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = WebViewClient()
        view.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView = view
        idsChanged = false
        val page = "http://127.0.0.1:${httpServer.listeningPort}/global/app-assets/$EDITOR_PAGE.html"
        view.loadUrl("$page?screen=${screen.name.lowercase()}&group=${tabGroupConfig.identifier}")
    }

    /** Removes the editor page. */
    fun dispose() {
        webView?.let {
            container.removeView(it)
            it.destroy()
        }
        webView = null
    }

    private val idListManager: LocalNewsFeedIdListManager?
        get() = Provider.localNewsFeedIdListManager.get()

    /** What the editor page calls; calls arrive on a background thread. */
    private inner class Bridge {
        /** The group's areas: [{"id", "title", "picked"}], in the group's order. */
        @JavascriptInterface
        fun areas(): String {
            val picked = idListManager?.ids.orEmpty()
            val tabs = Provider.static.userProfile.tabConfigurations.orEmpty().associateBy { it.identifier }
            val areas = JSONArray()
            tabGroupConfig.tabIdentifiers.orEmpty().forEach { id ->
                areas.put(
                    JSONObject()
                        .put("id", id)
                        .put("title", tabs[id]?.title ?: id)
                        .put("picked", id in picked)
                )
            }
            return areas.toString()
        }

        /** Picks the area [id] (at the end of the user's list) or drops it. */
        @JavascriptInterface
        fun setPicked(id: String, picked: Boolean) {
            val manager = idListManager ?: return
            if (id !in tabGroupConfig.tabIdentifiers.orEmpty()) return
            val ids = manager.ids.filter { it != id }
            manager.ids = (if (picked) ids + id else ids).toTypedArray()
            idsChanged = true
        }

        /** Closes the editor; the news list loads again when the picks changed. */
        @JavascriptInterface
        fun close() {
            UiThreadExecutor.execute { listener?.onCloseButtonClicked(idsChanged) }
        }
    }

    private companion object {
        const val BRIDGE_NAME = "LocalNewsEditor"
        const val EDITOR_PAGE = "local-news-editor"
    }
}
