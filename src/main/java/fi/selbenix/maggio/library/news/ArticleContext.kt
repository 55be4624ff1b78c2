package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * The article a flow (sign-in, register) was started from, and how the user got to it; given to
 * the flow for its analytics.
 */
data class ArticleContext(
    val article: NewsArticleIdentification,
    val navigationSource: NavigationSource,
)
