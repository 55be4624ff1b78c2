package fi.selbenix.maggio.library.news

import android.app.Activity
import android.content.Intent

/**
 * Shares [article]'s share link (with its title as the subject) through the apps the user picks;
 * an article without a share link is not shared.
 */
fun shareWithArticleFeedArticle(article: NewsArticleFeedArticle, activity: Activity) {
    val link = article.shareLinkUrl ?: return
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, link)
    article.title?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
    activity.startActivity(Intent.createChooser(send, article.title))
}
