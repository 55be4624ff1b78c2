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
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.Gesture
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
    private val eventListener = PageViewAnalyticsEventWriter()

    val webViewWrapper = ArticleWebViewFactory(
        context,
        newsArticlesDisplayConfiguration.allowWebViewUserZoom
    ).createWebViewWrapper(article, 0)

    /**
     * Started during construction, because the web view listener takes the server itself. This
     * property must stay declared before it.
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

    private val articleWebViewListener: ArticleWebViewListener = ArticleWebViewListener(
        context, view, overlayContainer, httpServer
    )

    /** The meter strip over the article, the paywall and meter pages laid over it. */
    private val paywallController = NewsArticleReaderPaywallController(
        context,
        article,
        httpServer.listeningPort,
        meterContainerView,
        overlayContainer,
        webViewWrapper,
        newsArticlesDisplayConfiguration,
    )

    init {
        // A paywall page closed without access closes the article.
        paywallController.closeListener.subscribe {
            Provider.fragmentPresenter.last { it?.popFragment() }
        }.disposeIn(disposeBag)
        articleWebViewListener.getOpenGalleryObservable().subscribe {
            onOpenGallery(it)
        }.disposeIn(disposeBag)
        configureArticleMraidWebViewWrapper(
            webViewWrapper,
            article,
            article.shouldBeLoadedFromExternalUrl(),
            articleWebViewListener)
    }

    private fun onOpenGallery(galleryData: Triple<List<NewsPhoto>, Int, NewsArticleFeedArticle>) {
        val (items, selection, article) = galleryData
        val galleryFragment = PhotoGalleryFragment.newInstance(ArrayList(items), selection, article, sectionName, "article")
        Provider.fragmentPresenter.last { presenter ->
            presenter?.presentFragment(galleryFragment, "photo_gallery")
        }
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

    private fun sendAnalytics() {
        onNavigatedToArticle()
    }

    fun load() {
        if (article.shouldBeLoadedFromExternalUrl()) {
            // With no external URL, this returns from load() entirely, so the paywall update and
            // analytics below are skipped too.
            val url = article.contentExternalUrl ?: return
            val url1 = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url)
            // Falls back to the plain URL when there is no decorator or it yields null.
            val urlToLoad = url1 ?: url
            // Queued on the main looper rather than loaded now, so it runs after load() returns
            // and after the paywall update below has been started.
            AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
                webViewWrapper.webView.loadUrl(urlToLoad)
            }
        } else {
            AndroidVersionUtils.mainLooperHandler().postDelayed(0L) {
                val baseUrl = localhostUrl(httpServer.listeningPort, article)
                // Set before loadUrl so the wrapper already knows the local base when the page
                // starts loading.
                webViewWrapper.baseUrl = baseUrl
                webViewWrapper.webView.loadUrl(baseUrl)
            }
        }

        paywallController.updatePaywallForArticle(article)
        sendAnalytics()
    }

    /**
     * Stops the local server first, so pages can no longer be served while the rest of the
     * teardown runs.
     */
    fun onDestroy() {
        httpServer.stop()
        paywallController.onDestroy()
        disposeBag.dispose()
        eventListener.onClose()
    }

    fun onPause() {
        eventListener.onClose()
    }
}
