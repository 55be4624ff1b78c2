package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsAccessConfig
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.SignInCallbacks

/**
 * What the news access check before an article needs: the paywall, the access of the article's
 * feed ([newsAccess]), where the user comes from, the user, the strings of the alert and the
 * sign-in its button opens.
 */
internal class PaywallContext(
    val newsPaywall: NewsPaywall?,
    val newsAccess: NewsAccess?,
    val navigationSource: NavigationSource,
    val userProfile: UserProfile,
    val localeContext: LocaleContext,
    val signInCallbacks: SignInCallbacks?,
)

/** Whether an article may be opened under the version 1 news access. */
sealed class V1ArticleOpenAccess {
    /** Free, or the user is entitled: read in full. */
    object HasAccess : V1ArticleOpenAccess()

    /** Read on the meter (a free article of the period, counted when opened). */
    object Metered : V1ArticleOpenAccess()

    object NoAccess : V1ArticleOpenAccess()
}

internal object NewsAccessV1ArticleHelpers {
    /**
     * An article of a feed with free full articles, or for a user with the feed's or the paywall's
     * entitlements, opens in full; otherwise the meter decides: an article it already gave, or one
     * while it has free articles left, opens on the meter; else none.
     */
    fun hasV1ArticleOpenAccess(
        article: NewsArticle,
        newsAccess: NewsAccess?,
        newsPaywall: NewsPaywall,
        newsAccessV1Config: NewsAccessConfig.Version1,
        navigationSource: NavigationSource,
        section: String?,
    ): V1ArticleOpenAccess = when {
        newsAccess?.userHasAccessToFullArticles == true || newsPaywall.hasAccessToNews -> V1ArticleOpenAccess.HasAccess
        newsPaywall.paymeterConsumedByArticle(article) || newsPaywall.numberOfRemainingFreeArticles > 0 -> V1ArticleOpenAccess.Metered
        else -> V1ArticleOpenAccess.NoAccess
    }
}
