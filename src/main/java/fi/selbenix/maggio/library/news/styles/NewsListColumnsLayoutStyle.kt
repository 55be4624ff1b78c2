package fi.selbenix.maggio.library.news.styles

/**
 * The column layout of a news list, from the display configuration's "listLayoutType"
 * ("single_column" / "multi_column", matched upper-cased).
 */
enum class NewsListColumnsLayoutStyle {
    SINGLE_COLUMN,
    MULTI_COLUMN,
}
