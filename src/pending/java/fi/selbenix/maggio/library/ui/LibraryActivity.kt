package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BooksView
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.Once
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.HelperProvider
import fi.selbenix.maggio.library.InAppUpdater
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksTopBarController
import fi.selbenix.maggio.library.books.BooksUtils
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsArticleOpenerController
import fi.selbenix.maggio.library.news.NewsSectionOpenerController
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory
import fi.selbenix.maggio.library.news.PurchaseFlowType
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener
import fi.selbenix.maggio.library.notifications.IntentChecker
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.paywall.legacyAccessInformation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.maggio.library.util.UniversalLinkAction
import fi.selbenix.maggio.library.util.UniversalLinkOpener
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

class LibraryActivity : OrientationControlActivity(), IUniversalLinkOpener {
    private var mAutomaticIapRestorer: AutomaticIapRestorer? = null
    private var mFragmentPresenter: FragmentPresenter? = null
    private var mInAppUpdater: InAppUpdater? = null
    private var mLibraryViewController: LibraryViewController? = null
    private var mNavigationCoordinator: NavigationCoordinator? = null
    private var mNewsArticleProvider: PushNewsArticleProvider? = null
    private var mNewsSectionOpenerFactory: NewsSectionOpenerFactory? = null
    private var mPurchaseManager: PurchaseManager? = null
    private var mRemoteDataUpdatingIndicatorController: RemoteDataUpdatingIndicatorController? = null
    private var mStandaloneAlertPresenter: StandaloneAlertPresenter? = null

    private val mUserProfile: UserProfile = Provider.static.userProfile
    private val mActivityId: UUID = UUID.randomUUID()
    private val mNotificationsManager = Provider.static.notificationsManager
    private val mAssetPackHtmlProvider: AssetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val mDisposeBag = CompositeDisposable()
    private val mTasksAfterCreation = Once()
    private val mScreenTracker: ScreenTracker = Provider.static.screenTracker
    private val mRemoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
    private val mAssetPackProvider: AssetPackProvider = Provider.static.assetPackProvider

    // Null is checked in onCreate(), which finishes the activity.
    private val mProvider: AsyncProvider? = Provider.async
    private var mSubscriptionRestoreUiNotifier: SubscriptionRestoreUiNotifier? = null

    private fun checkForNotificationIntent(appConfig: AppConfig?) {
        // The presenter exists only with a remote articles config. IntentChecker receives null
        // otherwise.
        var presenter: NewsRemoteArticlePresenter? = null
        appConfig?.newsConfig?.remoteArticlesConfig?.let {
            presenter = NewsRemoteArticlePresenter(it, lifecycleScope)
        }
        IntentChecker(
            this,
            mNewsArticleProvider,
            mUserProfile,
            mNotificationsManager,
            { tab ->
                goToTab(tab)
            },
            { sectionUrl ->
                openSectionUrl(sectionUrl, NavigationSource.UniversalLink)
            },
            presenter,
            { assetId ->
                openAssetWebViewFragment(assetId)
            },
            { assetId, html ->
                openAssetWebView(assetId, html)
            },
            { feedUrl ->
                openPodcastSeries(feedUrl)
            },
            ::openPodcastEpisode
        ).checkIntent(intent)
    }

    private fun configureBooks() {
        val controller = BooksGateway.bookLibraryController() ?: return
        // ViewModelProvider(this) returns the same InsetsViewModel that onCreate fills from the
        // system bar insets, so the Books top bar sees those insets.
        val model = ViewModelProvider(this).get(InsetsViewModel::class)
        val actionBarController = BooksTopBarController(this, mUserProfile, model.getInsets(), lifecycleScope)

        mDisposeBag.add(
            actionBarController.onButtonClicked
                .filter { it is ActionBarProvider.ButtonClick.Back }
                .subscribe { onBackPressed() }
        )

        controller.configureViews(actionBarController, BooksUtils.uiConfiguration(mUserProfile.appConfig)) { fragment ->
            mFragmentPresenter?.presentFragment(fragment, "Books")
        }
    }

    private fun configureUI() {
        val colorsConfiguration = mUserProfile.uiConfiguration.colorsConfiguration
        val window = window
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile)
        window.setBackgroundDrawable(ColorDrawable(colorsConfiguration.libraryBackgroundColor.colorForCurrentTheme(this)))
    }

    override fun isUniversalLink(link: String): Boolean {
        // Any missing level of config (app config, news config, parser script) means no link
        // counts as universal.
        val appConfig = mUserProfile.appConfig ?: return false
        val newsConfig = appConfig.newsConfig ?: return false
        val universalLinkParserJs = newsConfig.universalLinkParserJs ?: return false
        val parser = UniversalLinkParser(universalLinkParserJs)
        // finally releases the parser even when parse throws.
        try {
            val result = parser.parse(link)
            return result != UniversalLinkParserResult.None
        } finally {
            parser.invalidate()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The screen is recorded before super delivers the result to fragments.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val controller = BooksGateway.bookLibraryController()
        // The Books controller may consume the press, for example to pop its own screen. Only
        // otherwise does the default back handling run.
        if (controller != null && controller.handleBackPressed()) {
            Log.debug("Books intercepted back button press")
            return
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.verbose("onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        startLaunchActivityIfNeeded(this, savedInstanceState)
        // Passing null instead of savedInstanceState keeps the framework from restoring fragments
        // of a previous instance, so every launch rebuilds the UI from the app config. This
        // matches onSaveInstanceState, which saves nothing.
        super.onCreate(null)
        hideActionBar()
        if (mProvider == null) {
            finish()
            return
        }
        // Stops setup if finish() has already been called on this activity, since nothing built
        // below would be used.
        if (isFinishing) {
            return
        }
        mStandaloneAlertPresenter = StandaloneAlertPresenter(this, lifecycleScope)
        val loggers = mProvider.getActivityLoggersCreator()
            .createExternalLoggers(this, mProvider.getAnalyticsContextUpdater())
        LibraryAnalytics.setActivityLoggers(mActivityId, loggers)
        Provider.getUniversalLinkOpener().update(this, this)
        Provider.getActivityScope().update(this, lifecycleScope)
        Provider.getUiContext().update(this, this)
        mProvider.getAdViewProviderRegistry().updateContext(this, this)

        val appConfig = mUserProfile.appConfig

        setContentView(R.layout.m_activity_library)

        mRemoteDataUpdatingIndicatorController = RemoteDataUpdatingIndicatorController(
            findViewById(R.id.m_remote_data_loading_indicator),
            this,
            mRemoteDataUpdateCoordinator
        )
        // The listener is removed again in onDestroy.
        mRemoteDataUpdateCoordinator.addListener(mRemoteDataUpdatingIndicatorController!!)
        configureUI()
        val rootView = findViewById<ViewGroup>(R.id.m_library_fragment_container)

        val model = ViewModelProvider(this).get(InsetsViewModel::class)
        UIUtils.getSystemBarInsets(findViewById(R.id.m_library_content_view)) { insets, systemInsets ->
            model.setInsets(systemInsets)
            Provider.getWindowInsets().update(this@LibraryActivity, insets)
        }

        mFragmentPresenter = FragmentPresenter(
            R.id.m_library_fragment_container, rootView, this.supportFragmentManager,
        )
        // The holder is static, so it keeps this activity's fragment presenter until another
        // activity replaces it.
        CmpPresentationHelperHolder.setPresentationHelper(mFragmentPresenter)

        mProvider.getPrivacyPolicyConsent()?.let { consent ->
            consent.configure(mFragmentPresenter) { mUserProfile.externalUserId }
            mDisposeBag.add(
                mProvider.getLoginStateProvider().loginState.subscribe {
                    consent.loginStateChanged()
                }
            )
        }

        val paywall = mProvider.getPaywall()

        appConfig?.inAppUpdateConfig?.let {
            mInAppUpdater = InAppUpdater(this, it, rootView)
        }

        mAutomaticIapRestorer = AutomaticIapRestorer()
        mSubscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(resources, mAutomaticIapRestorer!!)

        // Initialize PaywallIapContext
        val automaticallyRestoringPurchase: () -> Boolean = { mAutomaticIapRestorer?.restoringPaywallPurchasesAutomatically != true }
        val receivedRestoredSubscriptionResponse: (InAppPurchaseDescriptions, Boolean) -> Unit = { textOverrides, didRestore ->
            mSubscriptionRestoreUiNotifier?.notifyUserIfNeeded(textOverrides, didRestore)
        }
        val paywallIapContext = PaywallIapContext(automaticallyRestoringPurchase, receivedRestoredSubscriptionResponse)

        mPurchaseManager = mProvider.getPurchaseManagerFactory()?.create(this, paywallIapContext)

        // mAutomaticIapRestorer was just assigned, so in practice restoration depends only on
        // whether a purchase manager could be created.
        if (mAutomaticIapRestorer != null && mPurchaseManager != null) {
            mAutomaticIapRestorer!!.restorePaywallPurchases(mPurchaseManager!!)
        }

        // This is written as enabled first. The else branch of the paywall check below replaces it
        // with a disabled restorer when there is no paywall or no asset pack.
        Provider.getIapRestorer().update(this, IapRestorer(true, mPurchaseManager))

        val welcomeViewPresenter = if (appConfig?.showOnLaunchConfigurations != null) {
            WelcomeViewPresenter(
                mAssetPackHtmlProvider,
                rootView,
                WelcomeViewPresenter.preferences(this),
                AndroidVersionUtils.legacyPreferences(this),
                mPurchaseManager,
                paywallIapContext,
                paywall,
                mUserProfile,
                this.lifecycleScope
            )
        } else {
            null
        }

        // The callback clears itself on its first call, so later restored subscriptions no longer
        // notify the welcome view.
        paywallIapContext.setRestoredActiveSubscriptionCallback {
            welcomeViewPresenter?.notifyOnRestoredPurchases()
            paywallIapContext.setRestoredActiveSubscriptionCallback(null)
        }

        var signInViewPresenter: PurchaseFlowViewPresenter? = null
        var registerViewPresenter: PurchaseFlowViewPresenter? = null
        var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
        var issuePaywallViewPresenter: PurchaseFlowViewPresenter? = null
        var purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory? = null
        // The sign-in, register and paywall presenters exist only with both a paywall and an asset
        // pack. Otherwise they stay null and NavigationCoordinator receives nulls.
        if (paywall != null && mAssetPackHtmlProvider.hasAssetPack) {
            signInViewPresenter = PurchaseFlowViewPresenter(
                mAssetPackHtmlProvider,
                AssetPackHtmlFile.SignInScreen,
                rootView,
                paywall,
                paywallIapContext,
                legacyAccessInformation(),
                lifecycleScope,
                ""
            )
            signInViewPresenter.setListener(PurchaseFlowInteractor(signInViewPresenter, mPurchaseManager, paywallIapContext, null))

            registerViewPresenter = PurchaseFlowViewPresenter(
                mAssetPackHtmlProvider,
                AssetPackHtmlFile.Register,
                rootView,
                paywall,
                paywallIapContext,
                legacyAccessInformation(),
                lifecycleScope,
                ""
            )
            registerViewPresenter.setListener(PurchaseFlowInteractor(registerViewPresenter, mPurchaseManager, paywallIapContext, null))

            // The issue paywall is built only when editions issue metadata is configured.
            if (appConfig?.editionsIssueMetadataUrl != null) {
                issuePaywallViewPresenter = PurchaseFlowViewPresenter(
                    mAssetPackHtmlProvider,
                    AssetPackHtmlFile.PaywallScreen,
                    rootView,
                    paywall,
                    paywallIapContext,
                    Single.just("unknown"),
                    lifecycleScope,
                    ""
                )
                issuePaywallViewPresenter.setListener(PurchaseFlowInteractor(issuePaywallViewPresenter, mPurchaseManager, paywallIapContext, null))
            }

            // This presenter differs from the issue paywall above only in the PURCHASE flow type
            // passed as the last argument.
            purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
                mAssetPackHtmlProvider,
                AssetPackHtmlFile.PaywallScreen,
                rootView,
                paywall,
                paywallIapContext,
                Single.just("unknown"),
                lifecycleScope,
                PurchaseFlowType.PURCHASE.value
            )
            purchaseFlowViewPresenter.setListener(PurchaseFlowInteractor(purchaseFlowViewPresenter, mPurchaseManager, paywallIapContext, null))
            purchaseFlowViewPresenterFactory = PurchaseFlowViewPresenterFactory(
                mAssetPackHtmlProvider,
                rootView,
                paywall,
                paywallIapContext,
                Single.just("unknown"),
                mPurchaseManager,
            )
            Provider.getPurchaseFlowViewPresenterFactory().update(this, purchaseFlowViewPresenterFactory)
        } else {
            Provider.getIapRestorer().update(this, IapRestorer(false, null))
        }

        val reviewPromptManager = mProvider.getReviewPromptManager()
        reviewPromptManager?.opportunityToDisplayPrompt(this)

        // tabGroups may stay null, while flat tab configurations fall back to an empty list.
        val tabGroups = appConfig?.tabGroups?.asList()
        val flatTabConfigurations = appConfig?.tabConfigurations?.asList()
            ?: ArrayList()
        mUserProfile.getTabConfigurationsFilteredWithTabGroups()?.let {
            mNewsArticleProvider = PushNewsArticleProvider(it)
        }
        if (appConfig?.newsConfig != null) {
            val newsArticleOpenerController = NewsArticleOpenerController(
                this,
                mUserProfile,
                lifecycleScope
            )
            Provider.getNewsArticleOpenerFactory().update(this, newsArticleOpenerController)
            // appConfig.newsConfig is smart-cast here. Without a news config the factory stays
            // null and openSectionUrl does nothing.
            mNewsSectionOpenerFactory = NewsSectionOpenerController(appConfig.newsConfig.sectionBaseUrl)
        }

        val privacyPolicyPresenter = PrivacyPolicyPresenterFactory.privacyPolicyPresenter(mFragmentPresenter, appConfig)

        val bottomNavigationBar = findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        var bottomTabBarConfiguration = appConfig?.bottomTabBarConfiguration ?: BottomTabBarConfiguration.defaultConfig()

        val libraryViewController = LibraryViewController(
            this,
            supportFragmentManager,
            bottomNavigationBar,
            bottomTabBarConfiguration,
            flatTabConfigurations,
            tabGroups,
            appConfig?.containsIssues() ?: false,
        )
        mLibraryViewController = libraryViewController
        Provider.getLibraryViewController().update(this, libraryViewController)

        val navigationCoordinator = NavigationCoordinator(
            privacyPolicyPresenter,
            welcomeViewPresenter,
            signInViewPresenter,
            registerViewPresenter,
            issuePaywallViewPresenter,
            purchaseFlowViewPresenter,
            purchaseFlowViewPresenterFactory, mFragmentPresenter,
            mUserProfile,
            mProvider.getOauth2LoginManager(),
            this,
            lifecycleScope
        )
        mNavigationCoordinator = navigationCoordinator
        Provider.getNavigationCoordinator().update(this, mNavigationCoordinator)
        // This has to run after mNavigationCoordinator is assigned, or it does nothing. It is
        // called again from onResume, so the modals can still appear after returning to the
        // activity.
        showInitialViewsFromNavigation()

        Provider.getFragmentPresenter().update(this, mFragmentPresenter)

        welcomeViewPresenter?.let { presenter ->
            mDisposeBag.add(
                mProvider.getLoginStateProvider().loginState.subscribe {
                    // Every login state emission gives the welcome view another chance to appear.
                    presenter.opportuneTimeToDisplayWelcomeView { }
                }
            )
        }

        mProvider.savedArticlesService?.let {
            mDisposeBag.add(
                it.loginRequired.subscribe {
                    // A login requirement from saved articles opens the sign-in modal with no
                    // extra parameters.
                    mNavigationCoordinator?.showModalSignInView(HashMap())
                }
            )
        }

        mUserProfile.pushNotificationsConfiguration?.let {
            if (it.requestPermissionOnLaunch) {
                mNotificationsManager.requestNotificationPermissionIfNeeded(this)
            }
        }
        // This runs last because its fragment callback uses mFragmentPresenter, which is assigned
        // above.
        configureBooks()
    }

    override fun onDestroy() {
        // Disposing first stops subscriptions from calling into members that are being torn down
        // and set to null below.
        mDisposeBag.dispose()
        LibraryAnalytics.removeActivityLoggers(mActivityId)

        mPurchaseManager?.let {
            it.dispose()
            mPurchaseManager = null
        }

        mInAppUpdater?.let {
            it.onDestroy()
            mInAppUpdater = null
        }

        // Clears the ad registry's reference to this activity, undoing the updateContext call in
        // onCreate.
        mProvider?.getAdViewProviderRegistry()?.updateContext(this, null)

        mLibraryViewController?.let {
            it.onDestroyView()
            mLibraryViewController = null
        }

        mFragmentPresenter?.let {
            it.invalidate()
            mFragmentPresenter = null
        }
        mNavigationCoordinator?.let {
            it.invalidate()
            mNavigationCoordinator = null
        }
        mRemoteDataUpdatingIndicatorController?.let {
            // Pairs with the addListener call in onCreate. Without it the shared coordinator would
            // keep a listener bound to this destroyed activity.
            mRemoteDataUpdateCoordinator.removeListener(it)
            mRemoteDataUpdatingIndicatorController = null
        }
        BooksGateway.bookLibraryController()?.onDestroyView(this)
        // The same InsetsViewModel instance is shared by onCreate and configureBooks through
        // ViewModelProvider(this). It is cleared here with the activity.
        ViewModelProvider(this).get(InsetsViewModel::class).clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // onCreate can finish and return early before building the members used here, so resume
        // work is skipped in that case.
        if (!isFinishing) {
            // Record that the main activity was shown
            val helper = HelperProvider
            // Sets the shown flag only once. Later resumes leave it unchanged.
            if (!helper.getMainActivityShown().isSet()) {
                helper.getMainActivityShown().set(true)
            }

            // Check notification intent only once
            mTasksAfterCreation.run {
                // Runs on the first resume rather than in onCreate. By then the news article
                // provider and navigation coordinator exist.
                checkForNotificationIntent(mUserProfile.appConfig)
            }
            mStandaloneAlertPresenter?.showAppConfigAlertIfNeeded(mUserProfile)
            showInitialViewsFromNavigation()
            mInAppUpdater?.checkForUpdates()
        }
    }

    /**
     * super is deliberately not called, so no state is written. onCreate also ignores any saved
     * state by passing null to super.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        // Don't save any state
    }

    companion object {
        @JvmStatic
        fun goToTab(tab: String) {
            // Each call uses its own bag. The subscription disposes it once the controller
            // arrives.
            val disposeBag = CompositeDisposable()

            // Waits until the library view controller is available
            disposeBag.add(
                Provider.getLibraryViewController().single.subscribe { controller, _ ->
                    controller?.showTab(tab)
                    // to drop the reference to the subscription in the dispose bag
                    disposeBag.dispose()
                }
            )
        }
    }

    private fun openSectionUrl(url: UniversalLinkParserResult.SectionFrontUrl?, source: NavigationSource) {
        // A null section URL is ignored.
        if (url == null) {
            return
        }
        mNewsSectionOpenerFactory?.let { factory ->
            factory.newSectionOpener()?.openSection(url, source)
        }
    }

    /**
     * Every early return calls handler(false) before returning NOT_HANDLED, so the caller's
     * handler is invoked even when config is missing.
     */
    override fun tryToOpenUniversalLink(linkUrl: String, source: NavigationSource, analyticsSource: NewsArticleIdentification?, handler: (Boolean) -> Unit): SelectionItemAction {
        val appConfig = mUserProfile.appConfig
        if (appConfig == null) {
            handler(false)
            return SelectionItemAction.NOT_HANDLED
        }
        val newsConfig = appConfig.newsConfig
        if (newsConfig == null) {
            handler(false)
            return SelectionItemAction.NOT_HANDLED
        }
        val universalLinkParserJs = newsConfig.universalLinkParserJs
        if (universalLinkParserJs == null) {
            handler(false)
            return SelectionItemAction.NOT_HANDLED
        }
        val remoteArticlesConfig = newsConfig.remoteArticlesConfig
        var articleContext: ArticleContext? = null
        // The sign-in and register callbacks receive an article context only when the caller
        // identified the source article. Otherwise they receive null.
        if (analyticsSource != null) {
            articleContext = ArticleContext(analyticsSource, source)
        }
        var newsRemoteArticlePresenter: NewsRemoteArticlePresenter? = null

        if (remoteArticlesConfig != null) {
            newsRemoteArticlePresenter = NewsRemoteArticlePresenter(remoteArticlesConfig, lifecycleScope)
        }

        val bookmarkOpener = EditionBookmarkOpener()
        // A new opener is built for each call, because it captures the current source and article
        // context. It is invalidated right after use.
        val universalLinkOpener = UniversalLinkOpener(universalLinkParserJs,
            this,
            mNewsArticleProvider,
            mUserProfile,
            { tab -> goToTab(tab) },
            { this.openSectionUrl(it, source) },
            {
                mNavigationCoordinator?.showModalSignInView(it, articleContext)
            },
            {
                mNavigationCoordinator?.showModalRegisterUserView(it, articleContext)
            },
            {
                mNavigationCoordinator?.showIapPaywallView(it)
            },
            {
                bookmarkOpener.openIssue(it)
            },
            { assetId ->
                openAssetWebViewFragment(assetId)
            },
            { assetId, html ->
                openAssetWebView(assetId, html)
            },
            ::openPodcastSeries,
            ::openPodcastEpisode,
            newsRemoteArticlePresenter
        )
        val result = universalLinkOpener.tryToOpenUniversalLink(linkUrl, source, handler)
        universalLinkOpener.invalidate()
        // This when has no else branch, so a new UniversalLinkAction value must be mapped here
        // before it compiles.
        return when (result) {
            UniversalLinkAction.NOT_HANDLED -> SelectionItemAction.NOT_HANDLED
            UniversalLinkAction.ARTICLE_PRESENTED, UniversalLinkAction.EDITION_PRESENTED -> SelectionItemAction.PRESENTED
            UniversalLinkAction.SIGN_IN, UniversalLinkAction.REGISTER_USER, UniversalLinkAction.SECTION_NAVIGATION,
            UniversalLinkAction.PURCHASE_FLOW -> SelectionItemAction.NAVIGATION_HANDLED
        }
    }

    private fun openAssetWebViewFragment(assetId: String) {
        // Does nothing once onDestroy has cleared the presenter.
        mFragmentPresenter?.let {
            val assetWebViewFragment: AssetWebViewFragment = AssetWebViewFragment.create(assetId)
            it.presentFragment(assetWebViewFragment, "section asset")
        }
    }

    private fun openAssetWebView(assetId: String, html: String) {
        mNavigationCoordinator?.showViewFromAsset(assetId, html)
    }

    private fun openPodcastEpisode(rssId: String) {
        // Podcast links do nothing when the Books controller is absent.
        val controller = BooksGateway.bookLibraryController() ?: return
        controller.openBooksView(BooksView.Detail.PodcastEpisode(PodcastIdentifier.EpisodeRssId(rssId)))
    }

    private fun openPodcastSeries(feedUrl: String) {
        val controller = BooksGateway.bookLibraryController() ?: return
        controller.openBooksView(BooksView.PodcastSeries(PodcastIdentifier.FeedUrl(feedUrl)))
    }

    private fun showInitialViewsFromNavigation() {
        // First show Privacy Policy if not displayed yet, then Welcome View
        mNavigationCoordinator?.showModalPrivacyPolicyFragmentIfNeeded {
            // The welcome view is attempted only from the privacy policy completion callback, so
            // it never shows before the privacy step finishes.
            mNavigationCoordinator?.showModalWelcomeViewIfNeeded { }
        }
    }
}
