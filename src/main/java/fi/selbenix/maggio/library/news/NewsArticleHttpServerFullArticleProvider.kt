package fi.selbenix.maggio.library.news

/**
 * Completes a feed article with what the remote articles service knows of it.
 */
interface NewsArticleHttpServerFullArticleProvider {
    fun getFullArticle(article: NewsArticle): NewsArticleFeedArticle?
}
