package fi.selbenix.maggio.library.util

import android.app.Activity
import android.content.Context
import fi.selbenix.booklibraryui.BooksView
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsSectionOpenerController
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.AssetWebViewFragment
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.IssueOpener
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

/**
 * Opens universal links in the app: [UniversalLinkParser] (with the app config's parser script)
 * tells what a link points to, and the matching target is opened. Articles are looked up in the
 * tab feeds ([PushNewsArticleProvider]), else fetched from the remote articles service
 * ([NewsRemoteArticlePresenter]), and opened with the activity's article opener.
 * [invalidate] ends the opener: later links are no longer opened, while an article already being
 * looked up still opens when found.
 */
class UniversalLinkOpener internal constructor(
    private val universalLinkParserJs: String?,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val newsRemoteArticlePresenter: NewsRemoteArticlePresenter?,
    private val targets: Targets,
) : IUniversalLinkOpener {
    private var invalidated = false

    /**
     * How each kind of target is opened; the article context is the one of the link's source
     * article. A null target is one this opener cannot open: such links are not handled.
     */
    internal class Targets(
        val goToTab: ((tab: String) -> Unit)?,
        val openSection: ((url: UniversalLinkParserResult.SectionFrontUrl, source: NavigationSource) -> Unit)?,
        val showSignIn: ((parameters: Map<String, String>, articleContext: ArticleContext?) -> Unit)?,
        val showRegister: ((parameters: Map<String, String>, articleContext: ArticleContext?) -> Unit)?,
        val showPurchaseFlow: ((parameters: Map<String, String>) -> Unit)?,
        val openIssue: ((edition: UniversalLinkParserResult.Edition) -> Unit)?,
        val openAssetFragment: ((assetId: String) -> Unit)?,
        val openAssetWebView: ((assetId: String, html: String) -> Unit)?,
        val openPodcastSeries: ((feedUrl: String) -> Unit)?,
        val openPodcastEpisode: ((rssId: String) -> Unit)?,
    )

    /**
     * An opener of one link, with the activity's own callbacks: the sign-in, register and
     * purchase callbacks get the parameters of the link.
     */
    constructor(
        universalLinkParserJs: String,
        @Suppress("UNUSED_PARAMETER") context: Context,
        newsArticleProvider: PushNewsArticleProvider?,
        @Suppress("UNUSED_PARAMETER") userProfile: UserProfile,
        goToTab: (tab: String) -> Unit,
        openSection: (url: UniversalLinkParserResult.SectionFrontUrl) -> Unit,
        showSignIn: (parameters: Map<String, String>) -> Unit,
        showRegister: (parameters: Map<String, String>) -> Unit,
        showPurchaseFlow: (parameters: Map<String, String>) -> Unit,
        openIssue: (edition: UniversalLinkParserResult.Edition) -> Unit,
        openAssetFragment: (assetId: String) -> Unit,
        openAssetWebView: (assetId: String, html: String) -> Unit,
        openPodcastSeries: (feedUrl: String) -> Unit,
        openPodcastEpisode: (rssId: String) -> Unit,
        newsRemoteArticlePresenter: NewsRemoteArticlePresenter?,
    ) : this(
        universalLinkParserJs,
        newsArticleProvider,
        newsRemoteArticlePresenter,
        Targets(
            goToTab = goToTab,
            openSection = { url, _ -> openSection(url) },
            showSignIn = { parameters, _ -> showSignIn(parameters) },
            showRegister = { parameters, _ -> showRegister(parameters) },
            showPurchaseFlow = showPurchaseFlow,
            openIssue = openIssue,
            openAssetFragment = openAssetFragment,
            openAssetWebView = openAssetWebView,
            openPodcastSeries = openPodcastSeries,
            openPodcastEpisode = openPodcastEpisode,
        ),
    )

    /**
     * The activity's opener (registered as Provider.universalLinkOpener): targets open in the
     * activity's library, fragment presenter and navigation coordinator. The parser script and the
     * remote articles service are the ones of the app config at construction.
     */
    constructor(
        context: Context,
        userProfile: UserProfile,
        newsArticleProvider: PushNewsArticleProvider?,
        navigationCoordinator: NavigationCoordinator,
        newsSectionOpenerController: NewsSectionOpenerController?,
        fragmentPresenter: FragmentPresenter,
        libraryViewController: LibraryViewController,
        coroutineScope: CoroutineScope,
    ) : this(
        userProfile.appConfig?.newsConfig?.universalLinkParserJs,
        newsArticleProvider,
        userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let { NewsRemoteArticlePresenter(it, coroutineScope) },
        Targets(
            goToTab = { tab -> libraryViewController.showTab(tab) },
            openSection = { url, source -> newsSectionOpenerController?.newSectionOpener()?.openSection(url, source) },
            showSignIn = { parameters, articleContext -> navigationCoordinator.showModalSignInView(parameters, articleContext) },
            showRegister = { parameters, articleContext -> navigationCoordinator.showModalRegisterUserView(parameters, articleContext) },
            showPurchaseFlow = { parameters -> navigationCoordinator.showIapPaywallView(parameters) },
            // The issue opens as from the issue screens, at the link's page (page_number counts from 1).
            openIssue = { edition ->
                val editions = Provider.editionsStandalone.get()
                val issue = kotlin.runCatching { UUID.fromString(edition.issueId) }.getOrNull()?.let { editions?.entry(it) }
                if (editions != null && issue != null) {
                    IssueOpener(context as Activity, editions) { _, _ -> }.open(issue, maxOf((edition.pageNumber ?: 1) - 1, 0))
                } else {
                    Log.warn("No issue ${edition.issueId} for a link")
                }
            },
            openAssetFragment = { assetId -> fragmentPresenter.presentFragment(AssetWebViewFragment.create(assetId), "section asset") },
            openAssetWebView = { assetId, html -> navigationCoordinator.showViewFromAsset(assetId, html) },
            openPodcastSeries = { feedUrl ->
                BooksGateway.bookLibraryController()?.openBooksView(BooksView.PodcastSeries(PodcastIdentifier.FeedUrl(feedUrl)))
            },
            openPodcastEpisode = { rssId ->
                BooksGateway.bookLibraryController()
                    ?.openBooksView(BooksView.Detail.PodcastEpisode(PodcastIdentifier.EpisodeRssId(rssId)))
            },
        ),
    )

    override fun isUniversalLink(link: String): Boolean {
        if (invalidated) return false
        val parser = UniversalLinkParser(universalLinkParserJs ?: return false)
        return try {
            parser.parse(link) != UniversalLinkParserResult.None
        } catch (e: Exception) {
            Log.warn("Universal link parser failed for $link", e)
            false
        } finally {
            parser.invalidate()
        }
    }

    override fun tryToOpenUniversalLink(
        linkUrl: String,
        source: NavigationSource,
        analyticsSource: NewsArticleIdentification?,
        handler: (Boolean) -> Unit,
    ): SelectionItemAction {
        val articleContext = analyticsSource?.let { ArticleContext(it, source) }
        return when (open(linkUrl, source, articleContext, handler)) {
            UniversalLinkAction.NOT_HANDLED -> SelectionItemAction.NOT_HANDLED
            UniversalLinkAction.ARTICLE_PRESENTED, UniversalLinkAction.EDITION_PRESENTED -> SelectionItemAction.PRESENTED
            UniversalLinkAction.SIGN_IN, UniversalLinkAction.REGISTER_USER, UniversalLinkAction.SECTION_NAVIGATION,
            UniversalLinkAction.PURCHASE_FLOW -> SelectionItemAction.NAVIGATION_HANDLED
        }
    }

    /**
     * Opens [linkUrl] if it is a universal link. [handler] learns whether the target was opened;
     * for articles that is known only once the article has been found (or fetched).
     */
    fun tryToOpenUniversalLink(linkUrl: String, source: NavigationSource, handler: (Boolean) -> Unit): UniversalLinkAction =
        open(linkUrl, source, null, handler)

    /** Ends this opener: later links are not opened. */
    fun invalidate() {
        invalidated = true
    }

    private fun open(
        linkUrl: String,
        source: NavigationSource,
        articleContext: ArticleContext?,
        handler: (Boolean) -> Unit,
    ): UniversalLinkAction {
        val parserJs = universalLinkParserJs
        if (invalidated || parserJs == null) {
            handler(false)
            return UniversalLinkAction.NOT_HANDLED
        }
        val parser = UniversalLinkParser(parserJs)
        val result = try {
            parser.parse(linkUrl)
        } catch (e: Exception) {
            Log.warn("Universal link parser failed for $linkUrl", e)
            UniversalLinkParserResult.None
        } finally {
            parser.invalidate()
        }
        Log.debug("Universal link $linkUrl from ${source.stringRepresentation()}: $result")

        val action = when (result) {
            UniversalLinkParserResult.None -> UniversalLinkAction.NOT_HANDLED
            is UniversalLinkParserResult.Article -> return openArticle(result.publisherItemId, result.contentHash, source, handler)
            is UniversalLinkParserResult.Edition -> targets.openIssue.openWith(linkUrl, UniversalLinkAction.EDITION_PRESENTED) { it(result) }
            is UniversalLinkParserResult.Tab ->
                targets.goToTab.openWith(linkUrl, UniversalLinkAction.SECTION_NAVIGATION) { it(result.identifier) }
            is UniversalLinkParserResult.SectionFrontUrl ->
                targets.openSection.openWith(linkUrl, UniversalLinkAction.SECTION_NAVIGATION) { it(result, source) }
            is UniversalLinkParserResult.SignIn ->
                targets.showSignIn.openWith(linkUrl, UniversalLinkAction.SIGN_IN) { it(result.parameters, articleContext) }
            is UniversalLinkParserResult.RegisterUser ->
                targets.showRegister.openWith(linkUrl, UniversalLinkAction.REGISTER_USER) { it(result.parameters, articleContext) }
            is UniversalLinkParserResult.PurchaseFlow ->
                targets.showPurchaseFlow.openWith(linkUrl, UniversalLinkAction.PURCHASE_FLOW) { it(result.parameters) }
            is UniversalLinkParserResult.Asset ->
                targets.openAssetFragment.openWith(linkUrl, UniversalLinkAction.SECTION_NAVIGATION) { it(result.assetId) }
            is UniversalLinkParserResult.AssetModal ->
                targets.openAssetWebView.openWith(linkUrl, UniversalLinkAction.SECTION_NAVIGATION) { it(result.assetId, result.html) }
            is UniversalLinkParserResult.PodcastSeries ->
                targets.openPodcastSeries.openWith(linkUrl, UniversalLinkAction.SECTION_NAVIGATION) { it(result.feedUrl) }
            is UniversalLinkParserResult.PodcastEpisode ->
                targets.openPodcastEpisode.openWith(linkUrl, UniversalLinkAction.SECTION_NAVIGATION) { it(result.rssId) }
        }
        handler(action != UniversalLinkAction.NOT_HANDLED)
        return action
    }

    private fun <T> T?.openWith(linkUrl: String, action: UniversalLinkAction, open: (T) -> Unit): UniversalLinkAction {
        if (this == null) {
            Log.warn("Universal link $linkUrl cannot be opened here")
            return UniversalLinkAction.NOT_HANDLED
        }
        open(this)
        return action
    }

    /**
     * Opens the article [publisherItemId] (e.g. of a push notification). A loaded tab feed's copy
     * opens at once; else the remote articles service is asked (when [contentHash] names the
     * content version); else the tab feeds are refreshed and the article opens once one of them
     * holds it. [handler] learns whether the article was opened.
     */
    internal fun openArticle(
        publisherItemId: String,
        contentHash: String?,
        source: NavigationSource,
        handler: (Boolean) -> Unit,
    ): UniversalLinkAction {
        if (invalidated) {
            handler(false)
            return UniversalLinkAction.NOT_HANDLED
        }
        val provider = newsArticleProvider
        provider?.articleForPublisherItemId(publisherItemId)?.let { (article, feedConfiguration) ->
            handler(openFeedArticle(article, feedConfiguration, source))
            return UniversalLinkAction.ARTICLE_PRESENTED
        }
        val remotePresenter = newsRemoteArticlePresenter
        if (remotePresenter != null && contentHash != null) {
            remotePresenter.presentArticle(NewsArticleIdentification(publisherItemId, contentHash), source, handler)
            return UniversalLinkAction.ARTICLE_PRESENTED
        }
        if (provider != null) {
            provider.findArticleForPublisherItemId(publisherItemId) { article, feedConfiguration ->
                handler(openFeedArticle(article, feedConfiguration, source))
            }
            return UniversalLinkAction.ARTICLE_PRESENTED
        }
        handler(false)
        return UniversalLinkAction.NOT_HANDLED
    }

    private fun openFeedArticle(article: NewsArticle, feedConfiguration: NewsFeedClientConfiguration, source: NavigationSource): Boolean =
        Provider.newsArticleOpenerFactory.value?.openArticle(article, feedConfiguration, source) == true
}
