package fi.selbenix.maggio.library.news

import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CoroutineScope

/**
 * The news article opener of one activity: articles open in [activity] for [userProfile], with
 * work bound to the activity's [scope].
 */
class NewsArticleOpenerController(
    private val activity: AppCompatActivity,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) : NewsArticleOpenerFactory {
    /** The article reader comes with the news screens; until they are in the build no article opens here. */
    override fun openArticle(article: NewsArticle, feedConfiguration: NewsFeedClientConfiguration?, source: NavigationSource): Boolean {
        Log.warn { "No article reader to open ${article.id} from $source" }
        return false
    }
}
