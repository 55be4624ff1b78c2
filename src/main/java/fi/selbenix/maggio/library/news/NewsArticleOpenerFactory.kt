package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * What opens news articles for the current activity; the activity registers its one
 * ([NewsArticleOpenerController]) with `Provider.newsArticleOpenerFactory` when the app config has
 * a news config.
 */
interface NewsArticleOpenerFactory {
    /** Opens [article] of the feed [feedConfiguration] (null: no feed); false when it was not opened. */
    fun openArticle(article: NewsArticle, feedConfiguration: NewsFeedClientConfiguration?, source: NavigationSource): Boolean
}
