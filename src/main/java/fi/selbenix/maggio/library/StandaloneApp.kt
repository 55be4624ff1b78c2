package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.play.core.review.ReviewManagerFactory
import fi.selbenix.Richie
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayer
import fi.selbenix.booklibraryui.audiobooks.AudiobookLibraryProvider
import fi.selbenix.booklibraryui.audiobooks.ExternalUrlProvider
import fi.selbenix.booklibraryui.Provider as BooksProvider
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.maggio.library.books.tabFromIdentifier
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Scopes
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.entitlements.DistAuthorizationResponseProcessor
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.analytics.AnalyticsContextUpdater
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.SignedInUserJwtProvider
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.createLoggers
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.login.LoginState
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.OAuth2LoginManager
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.ArticlesHttpPrecacher
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticlesTracker
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesDownloadCoordinator
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesDownloader
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesSizeCalculator
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesStore
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.NewsOfflineCacher
import fi.selbenix.maggio.library.news.PicassoCacheWarmer
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.EntitlementsPaywallAccess
import fi.selbenix.maggio.library.paywall.PaywallAccess
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposables
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.ads.AdServiceAdViewProvider
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.chromium.net.CronetEngine

/**
 * One app instance, built by LibraryApplication for one app config. [init] wires the services the
 * config names and publishes the instance as Provider.async; [invalidate] retires it when a newer
 * config replaces it.
 */
class StandaloneApp(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
    val appConfig: AppConfig,
    private val scope: CoroutineScope,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    private val globalPreferences: SharedPreferences,
    private val appdataNetworking: AppdataNetworking,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val toastPoster: ForegroundToastPoster,
    private val appInstallIdentifier: AppInstallIdentifier,
    private val stringProvider: StringProvider,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    private val screenTracker: ScreenTracker,
    private val cronetEngine: CronetEngine,
    private val launchLogListener: AppLaunchLogForwarder,
    private val standaloneState: StandaloneState,
    private val assetPackProvider: AssetPackProvider,
    private val richie: Richie,
) : AsyncProvider {
    private var isValid = true

    lateinit var issueCatalog: IssueCatalog
        private set

    lateinit var librarySync: LibrarySync
        private set

    private var distEntitlementsProvider: DistEntitlementsProvider? = null

    var eventLogger: HttpEventLogger? = null
        private set

    override val purchaseManagerFactory: PurchaseManager.Factory = PurchaseManagerProvider
    override val activityLoggersCreator = ActivityLoggersCreator(appConfig.analyticsConfig) { privacyPolicyConsent }
    override val analyticsContextUpdater = AnalyticsContextUpdater()
    override val adViewProviderRegistry = AdViewProviderRegistry().apply {
        // The news screens' ads come from the ad service.
        register(AdServiceAdViewProvider.PROVIDER_ID, AdServiceAdViewProvider(
            { Provider.adManager.getOrSet { AdManager(application, appdataNetworking, URL(application.getString(R.string.m_ads_mraid_url)), null) } },
            File(application.filesDir, "news-ads"),
        ))
    }
    override val privacyPolicyConsent: PrivacyPolicyConsentInterface? = null
    override val oauth2LoginManager: OAuth2LoginManager? = appConfig.oauth2Configuration?.takeIf { it.isComplete }?.let {
        OAuth2LoginManager(it, application.getSharedPreferences("oauth2", Context.MODE_PRIVATE), urlAsyncFactory, scope)
    }
    override val loginStateProvider = LoginStateProvider(userProfile, globalPreferences, oauth2LoginManager, scope)
    override var paywall: PaywallAccess? = null
        private set
    override var reviewPromptManager: ReviewPromptManager? = null
        private set
    private val disposables = CompositeDisposable()

    /** The advertising identifier of the analytics events, once looked up. */
    @Volatile
    private var advertisingInfo: AdvertisingInfo? = null
    /**
     * The saved articles: the config's list service (news_config.saved_articles_list_url), with the
     * signed-in user's token; the feeds of the "saved" tab follow its changes.
     */
    override val savedArticlesService: SavedArticlesService? = appConfig.newsConfig?.savedArticlesListUrl?.let { url ->
        SavedArticlesService(
            ListAPIService(url, SAVED_ARTICLES_LIST, { UserTokenGateway.getToken() },
                UrlSingleFactory.make(Provider.static.urlDownloadQueue), File(application.filesDir, "saved_articles.json")),
            Provider.static.toastPoster,
            disposables,
            StringProvider(application, null),
        ).also { SavedArticlesRelatedFeedsUpdater(userProfile, savedArticlesObserver = it.articles, disposeBag = disposables) }
    }
    override var entitlementsProvider: EntitlementsProvider? = null
        private set
    override val newsNetworking: NewsNetworking? =
        appConfig.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl?.let { NewsNetworking(cronetEngine, it) }

    /** The news feeds of the config's news tabs, with their list images and article files kept on disk. */
    override val newsFeedProviderFactory: NewsFeedProviderFactory? =
        appConfig.tabConfigurations.orEmpty().filter { it.newsFeedConfig != null }.takeIf { it.isNotEmpty() }?.let(::newsFeeds)

    fun init() {
        ProductAccessInformationProvider.INSTANCE.configure(application)
        configureDistributionService()
        configureLibrarySync()
        configureEntitlements()
        configureEditions()
        configureAnalytics()
        reportSignedIn(loginStateProvider.state)
        disposables.add(loginStateProvider.loginState.subscribe(::reportSignedIn))
        UserTokenGateway.configure(userProfile)
        configureBooks()
        disposables.add(loginStateProvider.loginState.subscribe(::updateBooksUser))
        disposables.add(loginStateProvider.loginState.subscribe { savedArticlesService?.update() })

        // The id this instance starts with is the current one; a later one restarts the app.
        AppUtils.saveForceForegroundRestartIdentifier(application, appConfig.forceForegroundRestartId)
        NewsFeedProviderFactoryHolder.factory = newsFeedProviderFactory
        NewsArticleAnalyticsDataAggregator.configuredInstance = newsFeedProviderFactory?.let {
            val articlesTracker = NewsArticlesTracker(appConfig.tabConfigurations ?: emptyArray())
            NewsArticlesTracker.configuredInstance = articlesTracker
            NewsArticleAnalyticsDataAggregator(articlesTracker, newsNetworking)
        }
        configureNewsCaching()
        Provider.async = this
        standaloneState.onAppReadyToLaunch()
        librarySync.syncIssues()
    }

    fun onAppToForeground() {
        if (!isValid) return
        AppUtils.restartAppIfIdentifierHasChanged(application, userProfile.appConfig?.forceForegroundRestartId)
        if (eventLogger != null) LibraryAnalytics.resumeSession()
        librarySync.syncIssues()
    }

    fun onAppToBackground() {
        if (!isValid) return
        if (eventLogger != null) LibraryAnalytics.endSession()
    }

    /** Retires this instance: it is unpublished and its work is cancelled. */
    fun invalidate() {
        isValid = false
        if (Provider.async === this) {
            Provider.async = null
        }
        if (NewsFeedProviderFactoryHolder.factory === newsFeedProviderFactory) {
            NewsFeedProviderFactoryHolder.factory = null
        }
        if (DistEntitlementsProviderHolder.distEntitlementsProvider === distEntitlementsProvider) {
            DistEntitlementsProviderHolder.distEntitlementsProvider = null
        }
        if (eventLogger != null) {
            LibraryAnalytics.endSession()
            LibraryAnalytics.reset()
        }
        reviewPromptManager?.dispose()
        disposables.dispose()
        scope.cancel()
    }

    /**
     * The issue catalogue is read from the config's issues_metadata URL; other requests (sign in)
     * go to the config's server, or to the distribution service when the server is a bare name.
     */
    private fun configureDistributionService() {
        val endpoint = application.resources
            .getIdentifier(UrlProvider.ENDPOINT_RESOURCE_NAME, "string", application.packageName)
            .takeIf { it != 0 }
            ?.let { application.getString(it) }
            ?: ""
        DistributionServiceProvider.configure(appdataNetworking, endpoint, userProfile.issuesEtagStore) {
            DistributionServiceProvider.Endpoint(
                serverName = appConfig.serverName,
                versionPrefix = "",
                authorization = userProfile.authorization,
                editionsIssuesListUrl = appConfig.editionsIssueMetadataUrl
            )
        }
    }

    private fun configureLibrarySync() {
        val storageLocationProvider = { userProfile.storageLocation }
        issueCatalog = IssueCatalog(
            AllIssuesLoader(
                application,
                UiThreadExecutor,
                ExecutorPool.fsExecutor,
                storageLocationProvider,
                issuesParsingErrorHandler = { userProfile.issuesEtagStore.setEtag(null) }
            )
        )
        LibrarySyncHolder.configure(
            application,
            issueCatalog,
            SyncBroadcaster(LocalBroadcastManager.getInstance(application)),
            { userProfile.appConfig?.isMaggioEnabled ?: false },
            { userProfile.hasAppConfig() },
            userProfile.issuesEtagStore,
            storageLocationProvider,
            { errorString, throwable -> Librarian.reportError(errorString, throwable) },
            null,
            ExecutorPool.fsExecutor,
            provider = { editionsListProvider() }
        )
        librarySync = LibrarySyncHolder.librarySync()
    }

    /** The multi-organisation catalogue, when the config has a list template and organisations. */
    private fun editionsListProvider(): EditionsListProvider? {
        val template = appConfig.editionsIssueListUrlTemplate ?: return null
        val orgs = appConfig.editionsOrgs?.takeIf { it.isNotEmpty() } ?: return null
        return EditionsListProvider(
            context = application,
            issuesListTemplate = template,
            orgsList = orgs,
            networking = appdataNetworking,
            issuesEtagStore = userProfile.issuesEtagStore,
            issuesHashStore = userProfile.issuesHashStore,
            executor = ExecutorPool.fsExecutor,
            storageLocationProvider = { userProfile.storageLocation }
        )
    }

    private fun configureEntitlements() {
        val url = appConfig.entitlementsWorkerUrl ?: return
        val provider = DistEntitlementsProvider(
            httpAuthorizationProvider = { userProfile.authorization?.takeIf { it.startsWith("Basic ") } },
            maggioTokenProvider = { userProfile.authorization?.takeIf { it.startsWith(BEARER) }?.removePrefix(BEARER) },
            onClearAuthorization = { userProfile.setBasicAuthorization(null) },
            onTokenAuthorizationReceived = { token -> userProfile.setTokenAuthorization(token) },
            issuesAuthorizationUrl = URL(url),
            appdataNetworking = appdataNetworking,
            jwtProvider = oauth2LoginManager,
            responseProcessor = DistAuthorizationResponseProcessor(),
            cacheFile = File(application.filesDir, "entitlements.json"),
            mainThreadExecutor = UiThreadExecutor,
            backgroundExecutor = ExecutorPool.fsExecutor
        )
        distEntitlementsProvider = provider
        val access = MultiEntitlementsProviderHolder.multiEntitlementsProvider ?: provider
        paywall = EntitlementsPaywallAccess(access).let { entitlementsAccess ->
            appConfig.newsPaywallConfiguration?.let {
                NewsPaywall(it, entitlementsAccess, globalPreferences).also { paywall -> NewsPaywallHolder.paywall = paywall }
            } ?: entitlementsAccess
        }
        entitlementsProvider = EntitlementsProvider(access, oauth2LoginManager, loginStateProvider.loginState.map { })
        DistEntitlementsProviderHolder.distEntitlementsProvider = provider
        provider.refreshEntitlements()
    }

    /**
     * The news feeds' factory: feeds, article files and list images are stored under the app's
     * news folder. A feed's list images are fetched at the size its tab's list layout shows them
     * (in points, scaled by the screen density); a feed of no tab (a search) is laid out as the
     * first news tab.
     */
    private fun newsFeeds(newsTabs: List<TabConfiguration>): NewsFeedProviderFactory {
        val storeDir = File(application.filesDir, "news").absolutePath
        val fetch = Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), appdataNetworking)
        val scale = application.resources.displayMetrics.density.roundToInt().coerceAtLeast(1)
        val imagesStore = NewsFeedFrontImagesStore(storeDir)
        val networkStateProvider = NetworkStateProvider(application)
        return NewsFeedProviderFactory(
            cronetEngine,
            fetch,
            storeDir,
            ImageLoading.displaySizeDP(application),
            scale,
            { UserTokenGateway.getToken() },
            { feedUrl, articles, overwrite ->
                val tab = newsTabs.firstOrNull { it.newsFeedConfig?.url == feedUrl } ?: newsTabs.first()
                val downloader = NewsFeedFrontImagesDownloader(feedUrl, imagesStore, fetch, scale) { uuid ->
                    File(imagesStore.feedPath(feedUrl), uuid).absolutePath
                }
                NewsFeedFrontImagesDownloadCoordinator(downloader, networkStateProvider, NewsFeedFrontImagesSizeCalculator(application, tab), false)
                    .downloadFrontImages(articles, overwrite)
            },
            { Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) } },
            ImpressionBeaconPoster(Provider.static.urlDownloadQueue),
            imagesStore,
        )
    }

    /**
     * The news tabs' feeds are cached for offline reading whenever they update: their list images
     * and article files on disk (NewsOfflineCacher, as the news config's offline download mode
     * allows), the article descriptions, files and gallery photos in the HTTP cache
     * (ArticlesHttpPrecacher) and the list images in Picasso's cache (PicassoCacheWarmer).
     */
    private fun configureNewsCaching() {
        val factory = newsFeedProviderFactory ?: return
        // The article pages' mraid.js comes from the ad service.
        Provider.adManager.getOrSet { AdManager(application, appdataNetworking, URL(application.getString(R.string.m_ads_mraid_url)), null) }
        val networkStateProvider = NetworkStateProvider(application)
        val cacher = NewsOfflineCacher({ networkStateProvider }) {
            appConfig.newsConfig?.offlineDownloadMode ?: NewsOfflineDownloadMode.WIFI
        }
        val updatedArticles = PublishSubject.create<List<NewsArticle>>()
        newsNetworking?.let { ArticlesHttpPrecacher(application, it, updatedArticles) }
            ?.let { precacher -> disposables.add(Disposables.fromAction(precacher::dispose)) }
        for (tab in appConfig.tabConfigurations.orEmpty()) {
            val provider = factory.getNewsFeedProvider(tab.newsFeedConfig ?: continue)
            cacher.addFeed(provider.url, provider)
            provider.addListener(object : NewsFeedProvider.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    val articles = feed?.articles?.toList() ?: return
                    updatedArticles.onNext(articles)
                    PicassoCacheWarmer.precacheImages(articles.mapNotNull { article -> article.listImageUrl?.let(::URL) })
                }
            })
        }
    }

    /**
     * The Editions feature (issue downloads after the access check, covers, the reader's rule
     * engine, bookmarks) when the config has an issue catalogue and a download-info URL.
     */
    private fun configureEditions() {
        val url = appConfig.editionsDownloadInfoUrl?.takeIf { appConfig.containsIssues() } ?: return
        Provider.editionsStandalone.set(
            EditionsStandalone.create(
                application, issueCatalog, librarySync, URL(url),
                appConfig.editionsDownloadInfoUrlType ?: EditionsDownloadInfoUrlType.DIST,
                appdataNetworking, Provider.static.urlDownloadQueue,
                oauth2LoginManager ?: SignedInUserJwtProvider, distEntitlementsProvider,
                urlAsyncFactory, appConfig.editorialPicksUrl?.let(::URL),
            )
        )
    }

    /**
     * Events written to LibraryAnalytics go to the config's HTTP analytics endpoint (and the
     * loggers the resources name), carrying this install's identifier. The config's external
     * loggers are made per library activity, by [activityLoggersCreator].
     */
    private fun configureAnalytics() {
        val sharedStateStorage = SharedStateStorage()
        val (loggers, httpEventLogger, _) = createLoggers(
            application,
            null,
            appConfig.analyticsConfig?.copy(external = null),
            Provider.static.urlDownloadQueue,
            UserAgent.getUserAgent(application) ?: application.packageName,
            { privacyPolicyConsent },
            appInstallIdentifier,
            sharedStateStorage,
        ) { advertisingInfo?.identifier }
        // The events go without the advertising identifier until (and unless) Play services give one.
        disposables.add(AdvertisingIdentifierProvider.advertisingIdentifier(application).subscribe { info -> advertisingInfo = info })
        LibraryAnalytics.reset()
        LibraryAnalytics.configure(loggers, AnalyticsSessionIdCoordinator(sharedStateStorage), ScreenIdCoordinator())
        LibraryAnalytics.startSession()
        eventLogger = httpEventLogger
        Log.debug { "HTTP analytics to ${appConfig.analyticsConfig?.url}" }
    }

    /** The app's and the library activity's analytics loggers learn whether the user is signed in. */
    private fun reportSignedIn(state: LoginState) {
        val signedIn = state == LoginState.SIGNED_IN
        LibraryAnalytics.setSignedIn(signedIn)
        analyticsContextUpdater.setSignedIn(signedIn)
    }

    /**
     * The books library loads the signed-in user's state (reading list, read books, ratings,
     * playlists, positions) on sign-in, and drops it with the downloaded books on sign-out.
     */
    private fun updateBooksUser(state: LoginState) {
        val controller = Provider.bookLibraryController.get() ?: return
        if (state == LoginState.SIGNED_IN) {
            controller.refreshUserState()
        } else {
            controller.resetUserState()
            controller.resetLibraryViewState()
        }
    }

    /**
     * The books library, made once per process (a second controller can't be made) when the
     * config has library tabs, and started. Its token is the signed-in user's, asked from the app
     * instance in use. A Music tab adds the "_music" composition and an All books tab the
     * "_categories" one. With the app's Editions (set up before), the library's e-paper books are
     * their issues.
     */
    private fun configureBooks() {
        val controller = Provider.bookLibraryController.get() ?: run {
            if (Provider.bookLibraryController.isSet || appConfig.tabConfigurations.orEmpty().all { it.newsFeedConfig != null }) {
                return
            }
            val adManager = Provider.adManager.getOrSet {
                AdManager(application, appdataNetworking, URL(application.getString(R.string.m_ads_mraid_url)), LibraryAnalytics)
            }
            // The audiobook library (players, tracks, offline audio) comes before the library that lists its items.
            BooksProvider.audiobookLibrary.set(
                AudiobookLibraryProvider.initializeLibrary(application, adManager, SignedInUserTokenProvider, ExternalUrlProvider { null })
            )
            val tabs = appConfig.tabConfigurations.orEmpty().mapNotNull { tabFromIdentifier(it.identifier) }
            val editionsBooksContext = Provider.editionsStandalone.get()?.let {
                EditionsBooksContext(it.editions, EditionsInitToken().apply { onInitCompleted(true) }, EditionsEventLogger(adManager))
            }
            BookLibraryController(
                application,
                application.packageName,
                extraCompositions = listOfNotNull("_music".takeIf { Tab.MUSIC in tabs }, "_categories".takeIf { Tab.ALL_BOOKS in tabs }),
                adManager = adManager,
                tokenProvider = SignedInUserTokenProvider,
                editionsBooksContext = editionsBooksContext,
                appdataNetworking = appdataNetworking,
            ).also {
                Provider.bookLibraryController.set(it)
                it.start()
                configureLiveAudio()
            }
        }
        reviewPromptManager = ReviewPromptManager(ReviewManagerFactory.create(application), controller.opportuneMomentForReviewPrompt)
    }

    /**
     * The live audio player the library offers its host (BooksGateway.liveAudioPlayer()), made once
     * per process with the books library; its analytics events go to the app's analytics.
     */
    private fun configureLiveAudio() {
        LiveAudioPlayer(application, SignedInUserTokenProvider).analyticsEvents
            .onEach { event -> (event as? Event)?.let(LibraryAnalytics::write) }
            .launchIn(Scopes.main)
    }

    /**
     * The token of the signed-in user of the app instance in use: the OAuth 2 token when signed in
     * there, else the token the sign-in service issued; null when signed out.
     */
    private object SignedInUserTokenProvider : TokenProvider {
        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, callback: (String?) -> Unit) {
            val loginManager = Provider.async?.oauth2LoginManager
            if (loginManager == null || !loginManager.isSignedIn) return callback(UserTokenGateway.getToken())
            loginManager.provideValidJwt(null) { jwt, _ -> callback(jwt) }
        }
    }

    private companion object {
        const val BEARER = "MaggioBearer "
        const val SAVED_ARTICLES_LIST = "saved"
    }
}
