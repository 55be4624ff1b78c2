package fi.selbenix.maggio.library.news

/** Asks the paywall to let an article be read on the meter. */
interface PaywallInfoProvider {
    fun requestMeteredAccessToArticle(article: NewsArticle)
}
