package fi.selbenix.maggio.library.news

/**
 * Identifies an article of the remote articles service: its publisher id and the hash of the
 * content version (null: no remote content).
 */
data class NewsArticleIdentification(
    val publisherId: String,
    val contentHash: String?,
)
