package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Hears the article pages the user sees: a page reached (with how, from which section, and the
 * paywall meter's counts at that moment), a page reached under a paywall overlay, and the pages
 * being closed.
 */
interface PageViewEventListener {
    fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    )

    fun onNavigatedToPageWithOverlay(article: NewsArticle)

    fun onClose()
}
