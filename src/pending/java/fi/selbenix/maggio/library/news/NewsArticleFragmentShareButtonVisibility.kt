/*
 * Fetches the current article's feed entry and shows the share button only if the entry has a
 * share link. A failed fetch is logged and hides the button.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy

/**
 * Updates the visibility of the share button depending on whether the article has a share link.
 */
internal suspend fun NewsArticleFragment.shareButtonVisibilityUpdate() {
    // With no current article or no networking, nothing is fetched and the button keeps its
    // visibility.
    val article = currentArticle() ?: return
    val networking = newsNetworking ?: return

    networking.articleFeedArticle(article)
        .map { it.article }
        .subscribeBy(
            onError = {
                Log.warn("Failed to fetch article for $article: $it")
                shareArticleButton?.visibility = View.GONE
            },
            onSuccess = {
                if (it.shareLinkUrl.isNullOrEmpty()) {
                    shareArticleButton?.visibility = View.GONE
                } else {
                    shareArticleButton?.visibility = View.VISIBLE
                }
            },
        )
}
