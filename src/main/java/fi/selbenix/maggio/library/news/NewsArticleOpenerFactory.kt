package fi.selbenix.maggio.library.news

/**
 * What opens news articles for the current activity; the activity registers its one
 * ([NewsArticleOpenerController]) with `Provider.newsArticleOpenerFactory` when the app config has
 * a news config.
 */
interface NewsArticleOpenerFactory
