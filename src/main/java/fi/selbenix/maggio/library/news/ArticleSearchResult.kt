package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * An article found by id, with the tab whose feed holds it (null: found outside the tab feeds).
 */
data class ArticleSearchResult(
    val article: NewsArticle,
    val tabConfiguration: TabConfiguration?,
)
