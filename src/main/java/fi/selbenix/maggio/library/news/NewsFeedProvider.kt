package fi.selbenix.maggio.library.news

import nl.komponents.kovenant.Promise

/**
 * Keeps one news feed (by URL) up to date and downloads what its articles need for offline
 * reading.
 */
interface NewsFeedProvider {
    interface NewsFeedUpdateListener {
        /** [feed] is null when the feed was cleared. */
        fun onNewsFeedUpdated(url: String, feed: NewsFeed?)
    }

    fun addListener(listener: NewsFeedUpdateListener)

    /** Downloads the list images of the current feed; null when there is no feed yet. */
    fun downloadSectionFrontPhotos(force: Boolean): Promise<Unit, Exception>?

    /** Downloads one part of an article's files; null when there is nothing to download. */
    fun downloadArticleAssets(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        force: Boolean,
    ): Promise<Unit, Exception>?
}
