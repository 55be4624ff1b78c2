/*
 * Sets up process-wide services when the app process starts, then builds and replaces the running
 * app instance each time the app comes to the foreground. onCreate wires shared dependencies into
 * Provider.static, and ApplicationLifecycle reports foreground and background changes back through
 * the Callbacks interface. A foreground change launches one coroutine on the main scope. It syncs
 * the app config and asset pack, retrying with a growing delay while no config exists yet, and
 * then keeps the current StandaloneApp or creates a new one. StandaloneState is shared by all
 * these steps and tells the UI whether the app is waiting, ready, failed, or missing its SD card.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.Richie
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Assertions
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.reader.rendering.IssueRenderingLifecycle
import fi.selbenix.maggio.library.articleassets.ArticleAssetAccess
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.OAuth2LoginManager
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.PicassoProvider
import fi.selbenix.maggio.library.util.StringProvider
import fi.selbenix.richiefetch.Fetch
import io.sentry.android.core.performance.AppStartMetrics
import java.io.File
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import org.chromium.net.CronetEngine

@Suppress("MagicNumber")
class LibraryApplication : Application(), ApplicationLifecycle.Callbacks {
    /**
     * Created in onCreate before setUpBaseConfigurations, because ForegroundToastPoster receives
     * it there.
     */
    private lateinit var applicationLifecycle: ApplicationLifecycle
    private lateinit var appConfigUpdater: AppConfigUpdater
    private lateinit var stringProvider: StringProvider
    private lateinit var notificationRequestHandler: NotificationRequestHandler
    /**
     * Null until the first config sync finishes, and set back to null by resetApp. When it is
     * non-null, a later foreground can keep it instead of rebuilding it.
     */
    private var appInstance: StandaloneApp? = null
    private val standaloneState = StandaloneState()
    /**
     * Receives launch-step completions such as the config sync step. The same listener is shared
     * with StaticProvider and every StandaloneApp.
     */
    private val launchLogListener = AppLaunchLogForwarder()
    /**
     * Tells whether LaunchActivity is currently active, so that a config-driven relaunch does not
     * start a second copy.
     */
    private val launchActivityTracker = ActivityLifecycleTracker(LaunchActivity::class.java, this)
    private lateinit var userProfile: UserProfile
    /**
     * Holds the running foreground coroutine. It is non-null only while that coroutine runs, and
     * onAppToForeground uses it to refuse overlapping syncs.
     */
    private var foregroundJob: Job? = null
    /**
     * Set once in onCreate when storage is configured on an SD card that is unavailable. After
     * that, every foreground sync is skipped.
     */
    private var ignoreAppConfig: Boolean = false

    override fun onCreate() {
        // Sentry app start measurement
        val uptimeMillis = SystemClock.uptimeMillis()
        val appStartMetrics = AppStartMetrics.getInstance()
        val applicationOnCreate = appStartMetrics.applicationOnCreateTimeSpan
        // A start time of 0 means no earlier hook has recorded the start, so the measurement is
        // only set here if nothing else has set it first.
        if (applicationOnCreate.startUptimeMs == 0L) {
            applicationOnCreate.setStartedAt(uptimeMillis)
            appStartMetrics.registerLifecycleCallbacks(this)
        }
        super.onCreate()

        // The helper process that ProcessPhoenix uses to restart the app needs none of the setup
        // below. It only closes the Sentry measurement and returns.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            AppStartMetrics.onApplicationPostCreate(this)
            return
        }

        applicationLifecycle = ApplicationLifecycle(this)

        // The locale is resolved before any other setup, because getAppLocale may also change the
        // JVM default locale.
        stringProvider = StringProvider(this, getAppLocale(this))
        setUpBaseConfigurations(this)
        MaggioStandalone.configure(standaloneState, ::resetApp)

        // This check reads Provider.static, so it has to run after setUpBaseConfigurations has
        // assigned it. Swapping the order would fail on an unset provider.
        if (
            DataStorage.isUsingSdCardStorageButIsNotAvailable(
                Provider.static.userProfile.storageLocation,
                this
            )
        ) {
            ignoreAppConfig = true
            standaloneState.setSdCardMissing()
        }

        AppStartMetrics.onApplicationPostCreate(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Clears the Picasso memory cache whenever the picasso source emits, for every trim level.
        Provider.picasso.single.subscribeBy(onSuccess = { it.cache.clear() })
    }

    private fun setUpBaseConfigurations(application: Application) {
        RxJavaUtils.setUndeliverableExceptionHandler()
        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))
        // UserProfile is created first because most of the objects built below take it, or read it
        // lazily through lambdas.
        userProfile = UserProfile.newInstance(application)

        val preferences = AndroidVersionUtils.legacyPreferences(application)
        val appdataNetworking = AppdataNetworkingImpl(application)
        AppdataNetworkingHolder.appdataNetworking = appdataNetworking
        val urlAsyncFactory = UrlAsyncFactory(appdataNetworking)
        val pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)
        val toastPoster = ForegroundToastPoster(application, applicationLifecycle)
        notificationRequestHandler =
            NotificationRequestHandler(appdataNetworking, pushNotificationConfigProvider)

        val appInstallIdentifier = AppInstallIdentifier(preferences)

        val assetPackSource = AssetPackSource()

        // The lambda looks up the ad manager each time it is called, not once here. It yields null
        // while no ad manager is set.
        val assetPackHtmlProvider =
            AssetPackHtmlProvider(
                assetPackSource,
                { Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) } }
            )
        val assetPackProvider = AssetPackProvider(assetPackSource)
        val frontSectionChangeNotifier = FrontSectionChangeNotifier()

        val localNewsFeedIdListManager = LocalNewsFeedIdListManager(preferences)
        Provider.localNewsFeedIdListManager.set(localNewsFeedIdListManager)
        Provider.tabGroupConfigProvider.set(TabGroupConfigProvider(userProfile))
        val urlDownloadQueue = URLDownloadQueue("Native request queue", application)
        val notificationsManager =
            NotificationsManager(
                application = application,
                userProfile = userProfile,
                preferences = preferences,
                notificationConfigProvider = pushNotificationConfigProvider,
                foregroundToastPoster = toastPoster,
                notificationRequestHandler = notificationRequestHandler,
                appInstallIdentifier = appInstallIdentifier
            )
        val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
        val screenTracker = ScreenTracker()
        // The asset pack directory is read at call time, so article assets follow whichever asset
        // pack AssetPackSource currently holds.
        val articleAssetAccess =
            ArticleAssetAccess {
                assetPackSource.assetPack?.assetsDir
            }
        val localAssetUrlInterceptor =
            LocalAssetUrlInterceptor(
                articleAssetAccess,
                { Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) } },
                Executors.newSingleThreadScheduledExecutor(),
                ExecutorPool.cpuPoolExecutor,
                stringProvider
            )
        val newsArticleHttpUrlFactory = NewsArticleHttpUrlFactory { userProfile.urlInterceptionPrefix }

        // Provider.static bundles the shared singletons built above. onCreate, createAppInstance
        // and other code read them from it later.
        Provider.static =
            StaticProvider(
                appInstallIdentifier,
                launchLogListener,
                appdataNetworking,
                assetPackHtmlProvider,
                assetPackProvider,
                frontSectionChangeNotifier,
                preferences,
                localNewsFeedIdListManager,
                urlDownloadQueue,
                notificationsManager,
                pushNotificationConfigProvider,
                remoteDataUpdateCoordinator,
                screenTracker,
                standaloneState,
                toastPoster,
                urlAsyncFactory,
                userProfile,
                localAssetUrlInterceptor,
                newsArticleHttpUrlFactory
            )

        Richie.start(application.packageName, application, userProfile.storageLocation)
        appConfigUpdater =
            AppConfigUpdater(
                application,
                application.packageName,
                userProfile,
                application.getString(R.string.m_distribution_service_endpoint),
                urlAsyncFactory,
                AssetPackDownloader(
                    this,
                    Fetch(
                        application.filesDir,
                        File(application.filesDir, "fetch-temp"),
                        appdataNetworking
                    ),
                    assetPackSource
                )
            )

        // Dark mode is forced off unless the richie_allow_dark_mode resource allows it. The night
        // mode is only set when it is not already MODE_NIGHT_NO.
        if (
            !application.resources.getBoolean(R.bool.richie_allow_dark_mode) &&
            AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO
        ) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // WebView content debugging is turned on for debuggable builds and for alpha builds.
        val isDebuggable = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (isDebuggable || AlphaBuildSettings.isAlphaBuild()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // The lambda is invoked immediately inside setUpCrashReporting, so crash reporting uses
        // the storage location held at startup.
        setUpCrashReporting(application) { userProfile.storageLocation }
        IssueRenderingLifecycle.loadNativeLibraries()
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)
        LibraryDeployment.setAssertDebugMode()
    }

    override fun onAppToBackground() {
        appInstance?.onAppToBackground()
        // Moving to the background puts the state back to waiting, because the next foreground
        // runs a new config sync before the app counts as ready.
        standaloneState.setWaitingForAppconfig()
    }

    override fun onAppToForeground() {
        // A second foreground event while a sync is still running is dropped. The running job
        // already ends with onAppToForeground on the current instance.
        if (foregroundJob != null) {
            Log.debug { "Foregrounding job already in progress, not starting a new one." }
            return
        }
        if (ignoreAppConfig) {
            Log.debug { "Ignoring appconfig updates due to error state in launch." }
            return
        }
        foregroundJob =
            Scopes.main.launchWithOuterScope {
                updateAppConfigAndRestartAppIfNeeded()
                appInstance?.onAppToForeground()
                foregroundJob = null
            }
    }

    /**
     * Starts the app anew (MaggioStandalone.startResettingApp): the instance in use is retired and a
     * new one is made from the config downloaded again.
     */
    private fun resetApp() {
        // The running job is cancelled and cleared before onAppToForeground is called below. If it
        // were not, the guard there would refuse to start the new sync. When ignoreAppConfig is
        // set, no new sync starts.
        foregroundJob?.cancel()
        foregroundJob = null
        appInstance?.invalidate()
        appInstance = null
        standaloneState.reset()
        onAppToForeground()
    }

    private suspend fun updateAppConfigAndRestartAppIfNeeded() {
        standaloneState.setWaitingForAppconfig()

        val result =
            if (!canUpdateAppConfig()) {
                Log.debug { "Skipping appconfig update due to something preventing it." }
                // This branch relies on userProfile already holding a config from an earlier sync,
                // since no download happens while a login is in progress.
                AppConfigResult.NotUpdated(userProfile.appConfig!!)
            } else {
                Log.debug { "Updating appconfig and asset pack." }
                updateAppConfig()
            }
        launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)

        // Deferred notification requests are sent and the remote reporting rules are refreshed
        // after every sync, whether or not the config changed.
        notificationRequestHandler.sendDeferredRequests()
        setRemoteReportingConfig()

        // A relaunch happens only when the config actually changed and the new config enables
        // restarting on change. A NotUpdated result never triggers a relaunch.
        val relaunchRequested =
            result is AppConfigResult.Updated &&
                (userProfile.appConfig?.enableAppconfigChangeRestart == true)
        // An existing instance is kept when no relaunch is wanted. The state is marked ready and
        // no new instance is created.
        if (appInstance != null && !relaunchRequested) {
            Log.debug { "Appconfig not updated. Keeping existing instance." }
            standaloneState.onAppReadyToLaunch()
            return
        }

        Log.debug { "App instance does not exist or appconfig updated. Creating new instance." }

        // With an existing instance and a requested relaunch, the state is reset and
        // LaunchActivity is started unless it is already active. When there is no instance yet,
        // this block is skipped and the first instance is created directly.
        if (appInstance != null && relaunchRequested) {
            Log.debug { "Appconfig updated with an existing instance. Relaunching app." }
            standaloneState.reset()
            if (!launchActivityTracker.isActive()) {
                startLaunchActivity(this)
            }
        }
        createAppInstance(result)
    }

    /**
     * Produces the next retry wait by adding 10 percent to the previous wait, truncated to whole
     * milliseconds, with a floor of 2000 and a cap of 20000. For example, 2000 becomes 2200, then
     * 2420, then 2662, then 2928. An input of 0 starts from the 2000 floor.
     */
    private fun makeRetryDelay(previousDelayMs: Long): Long {
        val minimumDelay = 2000L
        val maximumDelay = 20000L
        val baseDelay = if (previousDelayMs < minimumDelay) minimumDelay else previousDelayMs
        val increase = (baseDelay * 0.1).toLong()
        val newDelay = baseDelay + increase
        return if (newDelay > maximumDelay) maximumDelay else newDelay
    }

    /**
     * Loops until userProfile holds a config. Updated and NotUpdated return that config. Failed
     * returns the existing config as NotUpdated when there is one. Otherwise it reports a launch
     * error to StandaloneState and waits before retrying.
     */
    private suspend fun updateAppConfig(): AppConfigResult {
        var currentRetryDelay = 2000L

        while (true) {
            when (val updateResult = appConfigUpdater.updateAppConfigAndAssetPack()) {
                is AppConfigUpdater.Result.Updated -> {
                    userProfile.appConfig?.let { config ->
                        return AppConfigResult.Updated(config)
                    }
                }
                is AppConfigUpdater.Result.NotUpdated -> {
                    userProfile.appConfig?.let { config ->
                        return AppConfigResult.NotUpdated(config)
                    }
                }
                is AppConfigUpdater.Result.Failed -> {
                    userProfile.appConfig?.let {
                        return AppConfigResult.NotUpdated(it)
                    }
                    // An HTTP 404 from the config endpoint gets its own launch error code. Every
                    // other failure uses the general app config code. The error is reported again
                    // on each failed retry.
                    val errorCode =
                        if (updateResult.httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            LaunchError.APP_CONFIG_404.code
                        } else {
                            LaunchError.APP_CONFIG.code
                        }
                    standaloneState.onAppInitializationFailed(errorCode)
                }
            }
            // Updated or NotUpdated with no stored config also falls through to this delay. Those
            // cases retry without reporting an error.
            Log.debug {
                "Waiting for $currentRetryDelay milliseconds before trying again."
            }
            delay(currentRetryDelay)
            currentRetryDelay = makeRetryDelay(currentRetryDelay)
        }
    }

    private fun canUpdateAppConfig(): Boolean {
        // A config update is blocked while an OAuth2 login has stored its in-progress marker in
        // TemporaryObjectHolder.
        return !TemporaryObjectHolder.hasValue(OAuth2LoginManager.LOGIN_IN_PROGRESS_KEY)
    }

    private suspend fun createAppInstance(result: AppConfigResult) {
        // The previous instance is invalidated before the replacement is built.
        appInstance?.invalidate()

        // The Cronet engine and the Picasso instance are built only for the first instance and are
        // reused after that. Each StandaloneApp gets its own MainScope.
        val cronetEngine = configureCronetEngine()
        configurePicasso(cronetEngine)

        val app =
            StandaloneApp(
                this,
                applicationLifecycle,
                result.appConfig,
                MainScope(),
                userProfile,
                Provider.static.notificationsManager,
                Provider.static.globalPreferences,
                Provider.static.appdataNetworking,
                Provider.static.urlAsyncFactory,
                Provider.static.toastPoster,
                Provider.static.appInstallIdentifier,
                stringProvider,
                Provider.static.remoteDataUpdateCoordinator,
                Provider.static.screenTracker,
                cronetEngine,
                launchLogListener,
                standaloneState,
                Provider.static.assetPackProvider,
                Richie
            )
        appInstance = app
        // StandaloneState receives the new instance before init runs.
        standaloneState.update(app)
        app.init()
    }

    private suspend fun configurePicasso(cronetEngine: CronetEngine) {
        // Once a Picasso instance is set, later calls keep it, so a replacement StandaloneApp does
        // not rebuild it.
        if (Provider.picasso.get() != null) {
            return
        }
        Provider.picasso.set(PicassoProvider.configure(this, cronetEngine))
    }

    private fun setUpCrashReporting(
        application: Application,
        storageLocation: () -> StorageOption
    ) {
        Librarian.setUpCrashReportSystem(application, storageLocation())
        // Each assertion failure is passed to Librarian as a reported error with no throwable.
        Assertions.setAssertionCallback {
            Librarian.reportError("Assertion failure", null)
        }
        setRemoteReportingConfig()
    }

    private fun setRemoteReportingConfig() {
        // With no config stored yet, an empty list is passed. This path runs at startup and again
        // after every config sync, so the reporting rules follow the latest config.
        val remoteReportingConfig =
            userProfile.appConfig?.remoteReporting ?: emptyList()
        Librarian.setRemoteReportingConfig(remoteReportingConfig)
    }

    private fun getAppLocale(context: Context): Locale? {
        // The preferred tag is fixed here. The null branch only applies when ifNotNullOrBlank
        // yields null.
        val preferredLocale = "en-US".ifNotNullOrBlank()
        if (preferredLocale == null) {
            Log.debug { "No preferred locale found, skipping override." }
            return null
        }
        val locale = Locale.Builder().setLanguageTag(preferredLocale).build()

        val acceptedLocales = context.resources.getStringArray(R.array.m_config_accepted_locales)
        // Only the language part is compared with the accepted locales array. For the tag en-US,
        // "en" must appear in m_config_accepted_locales, or no override is applied.
        if (locale.language !in acceptedLocales) {
            Log.warn { "Locale '$locale' not found in accepted locales, skipping override." }
            return null
        }

        Log.debug { "Using locale: $locale" }
        // The JVM default locale is changed only when the locale passes the check above, and the
        // same locale is returned for StringProvider.
        Locale.setDefault(locale)
        return locale
    }

    private suspend fun configureCronetEngine(): CronetEngine {
        // The engine is shared. The first call creates and stores it, and later calls return the
        // stored one.
        if (Provider.sharedCronetEngine.isSet()) {
            return Provider.sharedCronetEngine.value()
        }
        val engine =
            withOuterScopeContext(CoroutineContexts.fs) {
                CronetFactory.create(
                    this@LibraryApplication,
                    false,
                    CronetFactory.CacheConfig(
                        File(cacheDir, "news-cache"),
                        1000L * 1024 * 1024
                    )
                )
            }
        Provider.sharedCronetEngine.set(engine)
        return engine
    }
}
