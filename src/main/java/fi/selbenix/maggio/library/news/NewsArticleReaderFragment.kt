/*
 * Shows one news article in a fragment. The companion checks the network, builds the fragment with
 * an argument bundle and hands it to the last fragment presenter. onViewCreated reads those
 * arguments, builds a NewsArticleReaderController, puts its web view into the layout and starts
 * loading. The top bar is drawn first without actions, then redrawn with Share and Bookmark once
 * the article feed entry arrives, and again on every saved-articles emission. Subscriptions sit in
 * two bags: both are cleared when the view is destroyed and disposed when the fragment is
 * destroyed.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.rxjava.disposables.CompositeDisposable

class NewsArticleReaderFragment : Fragment() {
    private var newsArticleReaderController: NewsArticleReaderController? = null
    private var userProfile: UserProfile? = null

    /**
     * Read once when the fragment is constructed; it is null when Provider.async is null, and then
     * there is no Bookmark button and no saved-articles subscription.
     */
    private val savedArticlesService: SavedArticlesService? = Provider.async?.savedArticlesService

    private val screenTracker: ScreenTracker = ScreenTrackerHolder.screenTracker

    /**
     * Holds the paywall close, saved-articles and article-fetch subscriptions, so all of them end
     * with the view.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Holds only the miniplayer subscription, which configureTopBar replaces on each rebuild.
     */
    private val topBarDisposeBag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The block runs first and stores a non-null profile in userProfile. The outer expression
        // is always null, so the elvis return exits before the outer assignment, and the value set
        // inside the block survives. If newInstance gives null, userProfile stays null and the
        // later userProfile!! throws.
        userProfile = null.also {
            val context = requireContext()
            UserProfile.newInstance(context)?.let {
                userProfile = it
            }
        } ?: return
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.m_news_article_reader, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an article argument the layout stays empty and no controller is made, so onPause
        // and the destroy callbacks find nothing to call.
        val article = arguments?.getParcelable<NewsArticle>(ARTICLE) ?: return
        val section = arguments?.getString(SECTION)
        val topBarConfig = userProfile?.appConfig?.topBarConfig ?: TopBarConfig.defaultConfig
        // createFragment always puts this value and the navigation source; only a bundle built
        // another way can miss them, and then this line or the cast below throws.
        val newsArticlesDisplayConfiguration = arguments?.getParcelable<NewsArticlesDisplayConfiguration>(KEY_NEWS_DISPLAY_CONFIGURATION)
            ?: error("articlesDisplayConfiguration is null")
        val navigationSource = arguments?.getSerializable(NAVIGATION_SOURCE)
            as NavigationSource
        val activity = requireActivity()

        val controller = NewsArticleReaderController(
            context = activity,
            view = view,
            meterContainerView = view.findViewById(R.id.m_paymeter_container),
            overlayContainer = view.findViewById(R.id.m_overlay_container),
            article = article,
            sectionName = section ?: "",
            navigationSource = navigationSource,
            userProfile = userProfile!!,
            newsArticlesDisplayConfiguration = newsArticlesDisplayConfiguration
        )

        // Shared by the top bar's close action and the paywall close listener. It records the
        // screen change, restores the previous analytics data, and reports the close with paywall
        // counters, which become 0 and false when there is no paywall. Only then does it pop the
        // fragment from the last presenter.
        val onClose: () -> Unit = {
            screenTracker.currentScreenChanged("CloseArticleSwiper")
            val previousAnalyticsDataTracker = controller.previousAnalyticsDataTracker
            previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(
                previousAnalyticsDataTracker.currentSectionFrontAnalyticsData
            )
            onArticlesViewClosed(
                article,
                navigationSource,
                Gesture.TAP,
                section ?: "",
                controller.paywallController.paywall?.numberOfRemainingFreeArticles ?: 0,
                controller.paywallController.paywall?.numberOfUsedFreeArticles ?: 0,
                controller.paywallController.paywall?.numberOfFreeArticlesForPeriod ?: 0,
                controller.paywallController.paywall?.paymeterConsumedByArticle(article) ?: false
            )
            Provider.fragmentPresenter.last {
                it?.popFragment()
            }
        }

        // A paywall close runs the same path as a tap on the top bar's close action.
        controller.paywallController
            .closeListener
            .subscribe {
                onClose()
            }
            .disposeIn(disposeBag)

        // The first draw happens at once; the subscription below redraws on each saved-articles
        // emission, so the Bookmark selection follows the list. Each redraw fetches the article
        // again.
        configureTopBarFetchingArticle(view, topBarConfig, onClose, this, article, activity)
        this.savedArticlesService?.articles?.subscribe {
            configureTopBarFetchingArticle(view, topBarConfig, onClose, this, article, activity)
        }?.disposeIn(disposeBag)

        // If the container is missing, the web view is not attached, but load still runs.
        view.findViewById<FrameLayout>(R.id.m_article_container)?.addView(controller.webViewWrapper.containerView)
        controller.load()

        // Stored last, so onPause and the destroy callbacks reach only a fully wired controller.
        newsArticleReaderController = controller
    }

    override fun onPause() {
        super.onPause()

        newsArticleReaderController?.onPause()
    }

    override fun onDestroyView() {
        // Clearing rather than disposing keeps the bags usable for a new view created later for
        // the same fragment instance.
        disposeBag.clear()
        topBarDisposeBag.clear()
        newsArticleReaderController?.onDestroy()
        newsArticleReaderController = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // After onDestroyView has nulled the field, this call is skipped, so the controller is
        // destroyed at most once per view.
        newsArticleReaderController?.onDestroy()
        newsArticleReaderController = null
        disposeBag.dispose()
        topBarDisposeBag.dispose()
    }

    /**
     * Draws a placeholder bar with Bookmark unselected and no actions, then fetches the feed
     * entry. A failed fetch is only logged and the placeholder stays. The fetch sits in
     * disposeBag, so a pending request ends with the view.
     */
    private fun configureTopBarFetchingArticle(
        view: View,
        topBarConfig: TopBarConfig,
        onClose: () -> Unit,
        fragment: NewsArticleReaderFragment,
        article: NewsArticle,
        activity: FragmentActivity
    ) {
        configureTopBar(
            view,
            topBarConfig,
            onClose,
            fragment,
            socialMediaIds = emptyList(),
            selectedIds = mapOf("Bookmark" to false),
            methods = emptyMap()
        )

        Provider.async?.newsNetworking?.let { newsNetworking ->
            newsNetworking.articleFeedArticle(article).map { it.article }.subscribeBy(
                onError = {
                    Log.warn("Failed to fetch article for $article: $it")
                },
                onSuccess = { articleFeedArticle: NewsArticleFeedArticle ->
                    configureTopBarWithArticle(fragment, activity, view, topBarConfig, onClose, articleFeedArticle)
                }
            ).disposeIn(fragment.disposeBag)
        }
    }

    private fun configureTopBarWithArticle(
        fragment: NewsArticleReaderFragment,
        activity: FragmentActivity,
        view: View,
        topBarConfig: TopBarConfig,
        onClose: () -> Unit,
        articleFeedArticle: NewsArticleFeedArticle
    ) {
        // Both actions go into the map, but the ids list below decides which buttons are
        // requested.
        val productShareMethod: () -> Unit = { shareWithArticleFeedArticle(articleFeedArticle, activity) }
        val bookmarkMethod: () -> Unit = { savedArticlesService?.toggleArticle(articleFeedArticle.publisherId) }
        val socialMediaIds = mutableListOf<String>()
        // Share is requested only when the article has a share link.
        if (articleFeedArticle.shareLinkUrl != null) {
            socialMediaIds.add("Share")
        }
        if (savedArticlesService != null) {
            socialMediaIds.add("Bookmark")
        }
        // Comparing with true turns a missing service or missing list into false. Example: when
        // the publisherId is in the saved list, Bookmark is drawn selected.
        val isBookmarked = this.savedArticlesService?.articles?.value?.contains(articleFeedArticle.publisherId) == true

        configureTopBar(
            view,
            topBarConfig,
            onClose,
            fragment,
            socialMediaIds,
            selectedIds = mapOf("Bookmark" to isBookmarked),
            methods = mapOf(
                "Share" to productShareMethod,
                "Bookmark" to bookmarkMethod
            )
        )
    }

    private fun configureTopBar(
        view: View,
        topBarConfig: TopBarConfig,
        onClose: () -> Unit,
        fragment: NewsArticleReaderFragment,
        socialMediaIds: List<String>,
        selectedIds: Map<String, Boolean>,
        methods: Map<String, () -> Unit>
    ) {
        // Builds the bar with the title hidden and onClose as its close action; the returned
        // manager drives the miniplayer below.
        val manager = setupTopBarInView(
            view,
            topBarConfig,
            socialMediaIds,
            TopBarTitleMode.Hidden,
            selectedIds,
            methods,
            onClose
        )

        // Every top bar rebuild replaces the previous miniplayer subscription. It is
        // released when the view is destroyed.
        fragment.topBarDisposeBag.clear()
        manageMiniplayer(manager).disposeIn(fragment.topBarDisposeBag)
    }

    companion object {
        private const val ARTICLE = "ARTICLE"
        private const val KEY_NEWS_DISPLAY_CONFIGURATION = "news_display_configuration"
        private const val SECTION = "SECTION"
        private const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"

        /**
         * Returns false only when checkNetwork refuses. Otherwise it returns true even if the last
         * presenter is null and nothing is shown.
         */
        fun pushArticleFragment(
            activity: Activity,
            article: NewsArticle,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration,
            section: String,
            navigationSource: NavigationSource,
        ): Boolean {
            // Offline, an article that needs its external page does not open; no fragment is
            // pushed then.
            if (!checkNetwork(activity, article)) return false

            val fragment = createFragment(article, newsArticlesDisplayConfiguration, section, navigationSource)
            Provider.fragmentPresenter.last { it?.presentFragment(fragment, "NewNewsArticleFragment") }

            return true
        }

        /**
         * Example: when the device is offline and the article needs its external URL, a long toast
         * with the localized offline message is shown and false is returned. An offline article
         * that does not need the external URL, or any online case, gives true.
         */
        internal fun checkNetwork(activity: Activity, article: NewsArticle): Boolean {
            val networkStateProvider = NetworkStateProvider(activity)

            if (!networkStateProvider.isInternetConnectionAvailable() && article.shouldBeLoadedFromExternalUrl()) {
                Toast.makeText(activity, LocaleContextHolder.localeContext.getString(R.string.ui_article_not_available_in_offline_mode), Toast.LENGTH_LONG).show()
                return false
            }

            return true
        }

        /**
         * The bundle keys must match the ones onViewCreated reads; the section is always stored,
         * so the empty-string fallback there applies only to bundles built elsewhere.
         */
        internal fun createFragment(
            article: NewsArticle,
            newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration,
            section: String,
            navigationSource: NavigationSource
        ): Fragment {
            val fragment = NewsArticleReaderFragment()

            fragment.arguments = Bundle().apply {
                putParcelable(ARTICLE, article)
                putParcelable(KEY_NEWS_DISPLAY_CONFIGURATION, newsArticlesDisplayConfiguration)
                putString(SECTION, section)
                putSerializable(NAVIGATION_SOURCE, navigationSource)
            }

            return fragment
        }
    }
}
