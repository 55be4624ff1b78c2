/*
 * Runs the reader screen for one news article. It builds a WebView wrapper, starts a local HTTP
 * server for the article, and sets up a paywall controller and a WebView listener, which feed
 * page-view analytics and gallery or sign-in actions. Building the controller starts the server
 * and subscribes to the paywall and listener streams, collecting those subscriptions in one
 * disposable bag. `load()` queues the page load on the main looper, refreshes the paywall and
 * sends analytics. `onDestroy` stops the server and paywall controller, then disposes the bag.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.photogallery.PhotoGalleryFragment
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.Executors

class NewsArticleReaderController(
    private val context: Activity,
    private val view: View,
    private val meterContainerView: ViewGroup,
    private val overlayContainer: ViewGroup,
    private val article: NewsArticle,
    private val sectionName: String,
    private val navigationSource: NavigationSource,
    userProfile: UserProfile,
    newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration
) {
    private val disposeBag = CompositeDisposable()
    private val httpEventProcessor = WebViewHttpEventProcessor()
    private val eventListener = PageViewAnalyticsEventWriter()

    val webViewWrapper = ArticleWebViewFactory(
        context,
        newsArticlesDisplayConfiguration.allowWebViewUserZoom
    ).createWebViewWrapper(article, 0)

    val previousAnalyticsDataTracker = PreviousScreenAnalyticsDataTrackerHolder.getTracker()

    /**
     * The server starts as soon as the controller is built, so its listening port is ready for the
     * paywall controller below and for `load()`. `onDestroy` stops it.
     */
    val httpServer = NewsArticleHttpServer(
        listOf(article),
        AssetPackHolder.assetPack?.assetsDir,
        // Without a factory-provided MRAID file, the server gets none
        NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null },
        Executors.newSingleThreadScheduledExecutor(),
        ExecutorPool.cpuExecutor,
        userProfile.appConfig?.newsConfig
    ).apply { start() }

    /**
     * Kotlin runs property initializers in declaration order, so this must stay below
     * `httpServer`, whose `listeningPort` it reads.
     */
    internal val paywallController = NewsArticleReaderPaywallController(
        context,
        article,
        httpServer.listeningPort,
        meterContainerView,
        overlayContainer,
        webViewWrapper,
        newsArticlesDisplayConfiguration
    ).apply {
        // Each time the paywall reports the article accessible, a page view with the meter counts
        // is recorded.
        articleBecameAccessibleListener
            .subscribe(::onArticleAccessible)
            .disposeIn(disposeBag)
    }

    private val articleWebViewListener: ArticleWebViewListener = ArticleWebViewListener(
        context, view, overlayContainer, httpServer
    )

    /**
     * This block runs after the property initializers above, so the wrapper and listener already
     * exist when the WebView is configured.
     */
    init {
        articleWebViewListener.getOpenGalleryObservable().subscribe {
            onOpenGallery(it)
        }.disposeIn(disposeBag)
        articleWebViewListener.getOpenSignInObservable().subscribe(::onPaywallSignIn)
            .disposeIn(disposeBag)
        configureArticleMraidWebViewWrapper(
            webViewWrapper,
            article,
            article.shouldBeLoadedFromExternalUrl(),
            articleWebViewListener,
            httpEventProcessor)
    }

    private fun onArticleAccessible(unit: Unit) {
        onNavigatedToArticle()
    }

    private fun onOpenGallery(galleryData: Triple<List<NewsPhoto>, Int, NewsArticleFeedArticle>) {
        // The local `article` shadows the controller's own `article` field inside this method.
        val (items, selection, article) = galleryData
        val galleryFragment = PhotoGalleryFragment.newInstance(ArrayList(items), selection, article, sectionName, "article")
        Provider.fragmentPresenter.last { presenter ->
            presenter?.presentFragment(galleryFragment, "photo_gallery")
        }
    }

    private fun onPaywallSignIn(unit: Unit) {
        paywallController.showPaywallSignIn(emptyMap())
    }

    /** The page view with the meter's counts (0 and false without a news paywall). */
    private fun onNavigatedToArticle() {
        val paywall = paywallController.paywall
        eventListener.onNavigatedToPage(
            article,
            navigationSource,
            Gesture.TAP,
            sectionName,
            paywall?.numberOfRemainingFreeArticles ?: 0,
            paywall?.numberOfUsedFreeArticles ?: 0,
            paywall?.numberOfFreeArticlesForPeriod ?: 0,
            paywall?.paymeterConsumedByArticle(article) ?: false
        )
    }

    /**
     * A view model with no meter, paywall-overlay or paywall file logs a full page view with meter
     * counts. Any of those files present logs only the overlay event, for example a meter overlay
     * with no paywall file.
     */
    private fun sendAnalytics() {
        paywallController.paywallViewModelProvider
            .viewModel(article)
            .subscribeBy(onSuccess = {
                val hasOverlay = it.meterOverlayFile != null || it.paywallOverlayFile != null
                val hasPaywall = it.paywallFile != null
                if (!hasOverlay && !hasPaywall) {
                    onNavigatedToArticle()
                } else {
                    eventListener.onNavigatedToPageWithOverlay(article)
                }
            })
        // This runs independently of the view-model check. If news networking is available, the
        // feed article's analytics data goes to the previous-screen tracker. A failed fetch only
        // logs a warning.
        Provider.async?.newsNetworking?.let { newsNetworking ->
            newsNetworking.articleFeedArticle(article)
                .subscribeBy({
                    Log.warn("Failed to fetch article for $article: $it")
                }, {
                    previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(it.analyticsData)
                })
        }
    }

    fun load() {
        if (article.shouldBeLoadedFromExternalUrl()) {
            // With no external URL, this `return` leaves `load()` entirely, so the paywall update
            // and analytics below are skipped too.
            val url = article.contentExternalUrl ?: return
            val url1 = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url)
            // If no decorator is set, or it returns null, the undecorated URL is loaded.
            val urlToLoad = url1 ?: url
            // Posting with zero delay runs the load on the main thread after the current message,
            // not inside this call.
            AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
                webViewWrapper.webView.loadUrl(urlToLoad)
            }
        } else {
            AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
                // Local articles are fetched from the embedded server's port. The wrapper's
                // `baseUrl` is set before loading so both share the same address.
                val baseUrl = localhostUrl(httpServer.listeningPort, article)
                webViewWrapper.baseUrl = baseUrl
                webViewWrapper.webView.loadUrl(baseUrl)
            }
        }

        paywallController.updatePaywallForArticle(article)
        sendAnalytics()
    }

    /**
     * The server and paywall are released before the bag is disposed. The analytics writer is
     * closed last.
     */
    fun onDestroy() {
        httpServer.stop()
        paywallController.onDestroy()
        disposeBag.dispose()
        eventListener.onClose()
    }

    /**
     * Pausing only closes the analytics writer. A later `onDestroy` calls `onClose` again.
     */
    fun onPause() {
        eventListener.onClose()
    }
}
