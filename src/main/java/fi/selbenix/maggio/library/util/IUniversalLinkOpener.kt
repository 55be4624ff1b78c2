package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Recognizes universal links (links to content of this app) and opens them inside the app.
 */
interface IUniversalLinkOpener {
    /** True when [link] points to content this app can open itself. */
    fun isUniversalLink(link: String): Boolean

    /**
     * Tries to open [linkUrl] in the app. [source] tells where the link was selected and
     * [analyticsSource] the article it came from, if any; [handler] learns whether the link was opened.
     */
    fun tryToOpenUniversalLink(
        linkUrl: String,
        source: NavigationSource,
        analyticsSource: NewsArticleIdentification?,
        handler: (Boolean) -> Unit,
    ): SelectionItemAction
}
