package fi.selbenix.maggio.library.news

import android.view.ViewGroup
import android.webkit.WebView

/** An article's [webView] and the view that contains it, where views are laid over the article. */
interface WebViewHolder {
    val webView: WebView
    val containerView: ViewGroup
}
