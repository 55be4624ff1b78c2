package fi.selbenix.maggio.library.paywall

/**
 * Who may read a news feed's full articles: everyone when [freeFullArticleAccess], otherwise users
 * with any of the [accessEntitlements] (product tags).
 */
data class NewsFeedAccessConfig(
    val freeFullArticleAccess: Boolean,
    val accessEntitlements: List<String>,
)
