package fi.selbenix.maggio.library.news

/**
 * One entry of a news feed list: an article or an ad slot.
 */
interface NewsItem {
    val itemType: NewsItemType

    enum class NewsItemType {
        ARTICLE,
        AD,
    }
}
