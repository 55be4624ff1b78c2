package fi.selbenix.maggio.library.news

import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor

/**
 * An article page's web view ([webView], inside [containerView]) with the address of the page it
 * shows: [baseUrl] is the local server's address of the article, null for an external page.
 */
class ArticleWebViewWrapper(webView: WebView, override val containerView: ViewGroup) : MraidWebViewWrapper(webView), WebViewHolder {
    var baseUrl: String? = null
}

/** The local server's address of [article]'s page: `http://127.0.0.1:<port>/<article uuid>/`. */
fun localhostUrl(port: Int, article: NewsArticle): String = "http://127.0.0.1:$port/${article.uuid()}/"

/**
 * Sends the links tapped in [article]'s page to [listener]: the page's own commands (its gallery,
 * sign-in) and links away from the article, which open in the browser. An external page
 * ([loadsExternalUrl]) navigates within its web view otherwise; a local article page stays on its
 * article. The page's HTTP error answers go to [httpEventProcessor].
 */
fun configureArticleMraidWebViewWrapper(
    wrapper: ArticleWebViewWrapper,
    article: NewsArticle,
    loadsExternalUrl: Boolean,
    listener: ArticleWebViewListener,
    httpEventProcessor: WebViewHttpEventProcessor,
) {
    wrapper.webView.webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            if (listener.onPageCommand(article, url)) return true
            val base = wrapper.baseUrl
            return when {
                loadsExternalUrl -> false
                base != null && url.startsWith(base) -> false
                else -> listener.onExternalLink(url)
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            httpEventProcessor.onHttpError(request.url.toString(), errorResponse.statusCode, request.isForMainFrame)
        }
    }
}
