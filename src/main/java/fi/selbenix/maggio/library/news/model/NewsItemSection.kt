package fi.selbenix.maggio.library.news.model

import fi.selbenix.maggio.library.news.NewsItem

/**
 * A titled run of list items (articles and ads) of a section front.
 */
data class NewsItemSection(
    val title: String,
    val items: List<NewsItem>,
)
