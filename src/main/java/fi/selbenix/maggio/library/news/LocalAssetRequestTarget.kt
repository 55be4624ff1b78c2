package fi.selbenix.maggio.library.news

/**
 * What an intercepted local URL asks for (see [LocalAssetUrlParser]).
 */
sealed class LocalAssetRequestTarget {
    data class ArticleId(val publisherId: String, val contentHash: String)

    /** The article page itself. */
    data class Article(val articleId: ArticleId) : LocalAssetRequestTarget()

    /** A file of the article, by its path relative to the article. */
    data class ArticleAsset(val articleId: ArticleId, val path: String) : LocalAssetRequestTarget()

    /** A file of the app's asset pack. */
    data class AppAsset(val path: String) : LocalAssetRequestTarget()

    /**
     * The MRAID script, with the client context of [injectionContextGuid] (empty: none) and, when
     * asked from an article, that article's context.
     */
    data class Mraid(val articleId: ArticleId?, val injectionContextGuid: String) : LocalAssetRequestTarget()
}
