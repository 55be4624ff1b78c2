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
    /**
     * Opens [article] under its section title: an article of a feed in its section's swiper, an
     * article of no feed (e.g. a remote one) alone in the article reader, shown as the first news
     * tab's articles are.
     */
    override fun openArticle(article: NewsArticle, feedConfiguration: NewsFeedClientConfiguration?, source: NavigationSource): Boolean {
        if (feedConfiguration?.articlesDisplayConfiguration != null) {
            return NewsArticleFragment.pushNewsArticleFragment(activity, feedConfiguration, article, article.sectionTitle.orEmpty(), source)
        }
        val displayConfiguration = feedConfiguration?.articlesDisplayConfiguration
            ?: userProfile.tabConfigurationsFilteredWithTabGroups?.firstNotNullOfOrNull { it.newsFeedConfig?.articlesDisplayConfiguration }
        if (displayConfiguration == null) {
            Log.warn { "No article display configuration to open ${article.id} from $source" }
            return false
        }
        return NewsArticleReaderFragment.pushArticleFragment(activity, article, displayConfiguration, article.sectionTitle.orEmpty(), source)
    }
}
