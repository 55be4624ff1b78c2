package fi.selbenix.maggio.library.news

/** The place of one row of a news list: its adapter [position]. */
data class NewsListIndex(val position: Int)
