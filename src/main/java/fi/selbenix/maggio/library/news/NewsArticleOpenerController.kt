package fi.selbenix.maggio.library.news

import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.paywall.NewsAccessV1ArticleHelpers
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.paywall.PaywallContext
import fi.selbenix.maggio.library.paywall.V1ArticleOpenAccess
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.startSignInForResult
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
        if (!checkNewsAccess(article, feedConfiguration, source)) return false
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

    /**
     * The news access check before an article (version 1 of the news paywall): a free feed or an
     * entitled user reads it; otherwise the meter gives it (counted now) while it has free articles
     * left; else the "no access" alert shows, with Sign in for a signed-out user.
     */
    private fun checkNewsAccess(article: NewsArticle, feedConfiguration: NewsFeedClientConfiguration?, source: NavigationSource): Boolean {
        val paywall = NewsPaywallHolder.paywall ?: return true
        val config = paywall.newsAccessConfig as? NewsAccessConfig.Version1 ?: return true
        val newsAccess = feedConfiguration?.let {
            NewsAccess(null, MultiEntitlementsProviderHolder.multiEntitlementsProvider, NewsFeedAccessConfig(it.freeFullArticleAccess, it.accessEntitlementsList.orEmpty()))
        }
        val signIn = SignInCallbacks { startSignInForResult(activity) }
        val context = PaywallContext(paywall, newsAccess, source, userProfile, LocaleContextHolder.localeContext, signIn)
        return when (NewsAccessV1ArticleHelpers.hasV1ArticleOpenAccess(article, newsAccess, paywall, config, source, article.sectionTitle)) {
            V1ArticleOpenAccess.HasAccess -> true
            V1ArticleOpenAccess.Metered -> paywall.requestMeteredAccessToArticle(article)
            V1ArticleOpenAccess.NoAccess -> {
                val showSignIn = !context.userProfile.isAuthenticated && context.userProfile.isUserLoginEnabled
                val texts = context.userProfile.appConfig?.paywallConfiguration?.paywallDisplayConfiguration?.noNewsAccessPaywallConfiguration
                showNoNewsAccessPaywallAlert(activity, context.localeContext, texts, showSignIn, context.signInCallbacks)
                false
            }
        }
    }
}
