package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkOpener
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * Opens what the library activity was launched for: a tapped push notification (its extras
 * [NotificationAlertPresenter.KEY_EXTERNAL_BROWSER_URL] or
 * [NotificationAlertPresenter.KEY_PUBLISHER_ITEM_ID]) or a link the activity was opened with
 * (the intent's data, opened as a universal link). A notification's article is looked up in the
 * tab feeds (refreshed when none holds it yet); its payload goes with the navigation source.
 */
class IntentChecker private constructor(
    private val activity: Activity,
    /** Opens the articles of notifications. */
    private val articleOpener: UniversalLinkOpener,
    /** Opens the links; null: links are not opened. */
    private val linkOpener: UniversalLinkOpener?,
) {
    private constructor(activity: Activity, opener: UniversalLinkOpener) : this(activity, opener, opener)

    /**
     * A checker that opens links itself, with the config's parser script: tabs, sections, asset
     * pages, podcasts and articles open through the given callbacks; links to sign-in, register,
     * purchase or editions are not opened.
     */
    constructor(
        activity: Activity,
        newsArticleProvider: PushNewsArticleProvider?,
        userProfile: UserProfile,
        @Suppress("UNUSED_PARAMETER") notificationsManager: NotificationsManager,
        goToTab: (tab: String) -> Unit,
        openSection: (url: UniversalLinkParserResult.SectionFrontUrl) -> Unit,
        newsRemoteArticlePresenter: NewsRemoteArticlePresenter?,
        openAssetFragment: (assetId: String) -> Unit,
        openAssetWebView: (assetId: String, html: String) -> Unit,
        openPodcastSeries: (feedUrl: String) -> Unit,
        openPodcastEpisode: (rssId: String) -> Unit,
    ) : this(
        activity,
        UniversalLinkOpener(
            userProfile.appConfig?.newsConfig?.universalLinkParserJs,
            newsArticleProvider,
            newsRemoteArticlePresenter,
            UniversalLinkOpener.Targets(
                goToTab = goToTab,
                openSection = { url, _ -> openSection(url) },
                showSignIn = null,
                showRegister = null,
                showPurchaseFlow = null,
                openIssue = null,
                openAssetFragment = openAssetFragment,
                openAssetWebView = openAssetWebView,
                openPodcastSeries = openPodcastSeries,
                openPodcastEpisode = openPodcastEpisode,
            ),
        ),
    )

    /**
     * A checker that opens links with the activity's [universalLinkOpener] (none: links are not
     * opened) and notification articles itself.
     */
    constructor(
        activity: Activity,
        newsArticleProvider: PushNewsArticleProvider?,
        userProfile: UserProfile,
        newsRemoteArticlePresenter: NewsRemoteArticlePresenter?,
        universalLinkOpener: UniversalLinkOpener?,
        @Suppress("UNUSED_PARAMETER") notificationsManager: NotificationsManager,
        @Suppress("UNUSED_PARAMETER") libraryViewController: LibraryViewController?,
    ) : this(
        activity,
        UniversalLinkOpener(
            userProfile.appConfig?.newsConfig?.universalLinkParserJs,
            newsArticleProvider,
            newsRemoteArticlePresenter,
            // Only articles are opened with this one.
            UniversalLinkOpener.Targets(
                goToTab = null,
                openSection = null,
                showSignIn = null,
                showRegister = null,
                showPurchaseFlow = null,
                openIssue = null,
                openAssetFragment = null,
                openAssetWebView = null,
                openPodcastSeries = null,
                openPodcastEpisode = null,
            ),
        ),
        universalLinkOpener,
    )

    fun checkIntent(intent: Intent) {
        val extras = intent.extras
        val externalBrowserUrl = extras?.getString(NotificationAlertPresenter.KEY_EXTERNAL_BROWSER_URL)
        val publisherItemId = extras?.getString(NotificationAlertPresenter.KEY_PUBLISHER_ITEM_ID)
        val link = intent.data?.toString()
        when {
            // A notification that names a web page opens it in the browser, whatever else it names.
            externalBrowserUrl != null -> CommonIntentLauncher.openUrlInExternalBrowser(externalBrowserUrl, activity)
            publisherItemId != null -> {
                val source = NavigationSource.PushNotification(stringValues(extras))
                articleOpener.openArticle(publisherItemId, null, source) { opened ->
                    if (!opened) Log.warn("Article $publisherItemId of a notification could not be opened")
                }
            }
            // The launch screen hands links on as the intent's data (without the VIEW action).
            link != null -> {
                val opener = linkOpener
                if (opener == null) {
                    Log.warn("No universal link opener for $link")
                    return
                }
                opener.tryToOpenUniversalLink(link, NavigationSource.UniversalLink) { opened ->
                    if (!opened) Log.debug("Link $link was not opened in the app")
                }
            }
        }
    }

    private fun stringValues(extras: Bundle): Map<String, String> =
        extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
}
