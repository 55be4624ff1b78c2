package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Makes the web views of article pages: JavaScript and DOM storage on (the pages run the ad
 * service's mraid.js), and page zoom only when the feed's article display configuration allows
 * it ([allowUserZoom]). Each web view sits in a container the reader adds to its layout.
 */
class ArticleWebViewFactory(private val context: Context, private val allowUserZoom: Boolean) {
    /** The web view of [article], the page at [position] of its reader. */
    @SuppressLint("SetJavaScriptEnabled")
    fun createWebViewWrapper(article: NewsArticle, position: Int): ArticleWebViewWrapper {
        val webView = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportZoom(allowUserZoom)
            settings.builtInZoomControls = allowUserZoom
            settings.displayZoomControls = false
            contentDescription = article.title
            tag = position
        }
        val container = FrameLayout(context)
        container.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return ArticleWebViewWrapper(webView, container)
    }
}
