/*
 * Builds and tears down the main library screen of an activity: init wires window styling,
 * fragment presentation, consent, in-app purchase restoring, paywall presenters, tab navigation,
 * link opening and the books and live-audio modules, then publishes many of these objects through
 * the Provider slots keyed by the activity. Most collaborators are kept in nullable fields so that
 * onDestroy can release them and later calls become no-ops. Rx subscriptions go into the shared
 * disposables container passed in by the owner. The owner must call init before onResume or
 * checkIntent, because those read the fields that init fills. onDestroy undoes the activity-bound
 * registrations.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.insets.ColorProtection
import androidx.core.view.insets.Protection
import androidx.core.view.insets.ProtectionLayout
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.R as BooksR
import fi.selbenix.booklibraryui.UiHelpers
import fi.selbenix.common.playservices.InAppUpdater
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.Once
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.HelperProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneViewModel
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksTopBarController
import fi.selbenix.maggio.library.books.getBooksUiConfiguration
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticleOpenerController
import fi.selbenix.maggio.library.news.NewsSectionOpenerController
import fi.selbenix.maggio.library.news.PurchaseFlowType
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.notifications.IntentChecker
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.legacyAccessInformation
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.maggio.library.util.UniversalLinkOpener
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.internal.disposables.DisposableContainer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

class LibraryActivityController(
    private val activity: AppCompatActivity,
    private val provider: AsyncProvider,
    private val lifecycleScope: CoroutineScope,
    private val fragmentManager: FragmentManager,
    private val disposables: DisposableContainer,
    private val globalViewModel: StandaloneViewModel,
    private val notificationsManager: NotificationsManager,
) {

    /**
     * Random per-instance key under which init registers this activity's analytics loggers and
     * onDestroy removes them, so two live instances never remove each other's loggers.
     */
    private val activityId = UUID.randomUUID()
    private val resources = activity.resources

    private val assetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
    private val userProfile = Provider.static.userProfile

    private val toastPoster = Provider.static.toastPoster

    /**
     * These fields are filled by init and set back to null by onDestroy; code that reads them with
     * ?. after destruction simply does nothing.
     */
    private var fragmentPresenter: FragmentPresenter? = null
    private var libraryViewController: LibraryViewController? = null
    private var navigationCoordinator: NavigationCoordinator? = null
    private var newsArticleProvider: PushNewsArticleProvider? = null
    private var universalLinkOpener: UniversalLinkOpener? = null
    private var remoteDataUpdatingIndicatorController: RemoteDataUpdatingIndicatorController? = null
    private var inAppUpdater: InAppUpdater? = null
    private var purchaseManager: PurchaseManager? = null

    private var automaticIapRestorer: AutomaticIapRestorer? = null
    private var subscriptionRestoreUiNotifier: SubscriptionRestoreUiNotifier? = null

    private var standaloneAlertPresenter: StandaloneAlertPresenter? = null

    /**
     * Per-instance guard used by onResume around the intent check, so its state lives only as long
     * as this controller.
     */
    private val tasksAfterCreation: Once = Once()

    private fun configureBooks() {
        // Returns without configuring anything when the books module yields no controller.
        val bookLibraryController = BooksGateway.bookLibraryController() ?: return
        val topBarController = BooksTopBarController(
            activity = activity,
            userProfile = userProfile,
            insets = globalViewModel.insets,
            scope = lifecycleScope,
        )

        // Only Back clicks from the top bar are forwarded to the activity; other button clicks are
        // dropped here. The subscription is kept in the shared disposables.
        disposables.add(
            topBarController.onButtonClicked
                .filter { it is ActionBarProvider.ButtonClick.Back }
                .subscribe { activity.onBackPressed() }
        )

        val booksConfiguration = userProfile.appConfig?.getBooksUiConfiguration()
        // presentBooksFragment reads fragmentPresenter when it is called, not when it is built.
        // After onDestroy has cleared the field, a books fragment request does nothing.
        val uiHelpers = UiHelpers(
            viewControllerProvider = { UiHelpers.requireValidActivity(activity) },
            presentBooksFragment = { fragment ->
                fragmentPresenter?.presentFragment(fragment, BooksFragmentTag)
            },
        )
        bookLibraryController.configureViews(
            actionBarProvider = topBarController,
            uiConfiguration = booksConfiguration,
            externalFragmentOpener = uiHelpers.presentBooksFragment,
        )
    }

    private fun configureLiveAudio() {
        // Same early return as configureBooks when the live-audio player is unavailable.
        val liveAudioPlayer = BooksGateway.liveAudioPlayer() ?: return

        liveAudioPlayer.openFullScreenPlayer
            .subscribeBy(onNext = { intent -> activity.startActivity(intent) })
            .disposeIn(disposables)

        // Toast text is the localized title followed by the error message in parentheses, e.g.
        // title T and message "timeout" gives "T (timeout)". A null message is rendered by the
        // string template as "(null)".
        liveAudioPlayer.errors
            .subscribeBy(onNext = { error ->
                toastPoster.post(
                    resources.getString(BooksR.string.audiobooks_alert_playback_error_title) +
                        " (${error.message})",
                    Toast.LENGTH_LONG,
                )
            })
            .disposeIn(disposables)
    }

    @SuppressLint("WrongConstant")
    private fun configureUi() {
        // Status bar colour and window background both come from the user profile's configuration,
        // resolved against the current light or dark theme.
        val standardColorsConfiguration = userProfile.uiConfiguration.colorsConfiguration
        val window = activity.window
        UIUtils.setStatusBarColorFromAppconfig(window, userProfile)

        val color =
            standardColorsConfiguration.libraryBackgroundColor.colorForCurrentTheme(context = activity)
        window.setBackgroundDrawable(ColorDrawable(color))

        // Inset protections are set only on API 35 and newer; older versions keep just the status
        // bar colour and window background set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The layout must contain this view on API 35+: the result is assigned to a non-null
            // type, so a missing view throws a NullPointerException.
            val protectionLayout: ProtectionLayout = activity.findViewById(R.id.library_protection_layout)

            // The bottom system-bar protection is always added. The top one is added only when the
            // app config exists and enables hideHeaderOnScroll, so a null config gives bottom
            // only.
            val protections = mutableListOf<Protection>(
                ColorProtection(
                    WindowInsetsCompat.Side.BOTTOM,
                    UIUtils.systemBarColor(userProfile, activity, true),
                ),
            )

            if (userProfile.appConfig?.hideHeaderOnScroll == true) {
                protections.add(
                    ColorProtection(
                        WindowInsetsCompat.Side.TOP,
                        standardColorsConfiguration.libraryBackgroundColor.colorForCurrentTheme(activity),
                    ),
                )
            }
            protectionLayout.setProtections(protections)
        }
    }

    /**
     * Builds a new IntentChecker on every call from the current field values, so it sees the
     * providers and controllers set by init. Called before init, it would receive nulls for them.
     * Does nothing when no app config is loaded.
     */
    fun checkIntent(intent: Intent) {
        val appConfig = userProfile.appConfig ?: return
        val intentCustom = intentWithExtras(activity, intent)
        IntentChecker(
            activity = activity,
            newsArticleProvider = newsArticleProvider,
            userProfile = userProfile,
            newsRemoteArticlePresenter = appConfig.newsConfig?.remoteArticlesConfig?.let {
                // A remote article presenter exists only when the news config carries a
                // remote-articles config; otherwise the checker gets null.
                NewsRemoteArticlePresenter(
                    remoteArticlesConfig = it,
                    coroutineScope = lifecycleScope,
                )
            },
            universalLinkOpener = universalLinkOpener,
            notificationsManager = notificationsManager,
            libraryViewController = libraryViewController,
        ).checkIntent(intentCustom)
    }

    /**
     * Order matters here: fragmentPresenter must exist before consent, the welcome view and books
     * use it, and libraryViewController and navigationCoordinator must exist before
     * universalLinkOpener and showInitialViewsFromNavigation.
     */
    fun init() {
        standaloneAlertPresenter = StandaloneAlertPresenter(activity, lifecycleScope)

        // global activity logging and provider initialization
        LibraryAnalytics.setActivityLoggers(
            activityId,
            provider.activityLoggersCreator.createExternalLoggers(
                activity,
                provider.analyticsContextUpdater,
            ),
        )

        // Activity-scoped Provider slots are updated with this activity as key; onDestroy resets
        // only the ad-view context among these three.
        Provider.activityScope.update(activity, lifecycleScope)
        Provider.uiContext.update(activity, activity)
        provider.adViewProviderRegistry.updateContext(activity, activity)

        // Registered as a listener on the shared coordinator and removed again in onDestroy, so
        // the coordinator does not keep the destroyed activity's view.
        remoteDataUpdatingIndicatorController = RemoteDataUpdatingIndicatorController(
            remoteDataLoadingIndicator = activity.findViewById<SwipeRefreshLayout>(R.id.m_remote_data_loading_indicator),
            context = activity,
            remoteDataUpdateCoordinator = remoteDataUpdateCoordinator,
        ).also {
            remoteDataUpdateCoordinator.addListener(it)
        }

        configureUi()

        val fragmentContainer = activity.findViewById<ViewGroup>(R.id.m_library_fragment_container)

        val fragmentPresenter = FragmentPresenter(
            containerViewId = R.id.m_library_fragment_container,
            containerView = fragmentContainer,
            fragmentManager = fragmentManager,
        ).also {
            this.fragmentPresenter = it
            Provider.fragmentPresenter.update(activity, it)
        }

        // The CMP helper holder is process-wide. The companion field records which presenter was
        // installed, so onDestroy can tell whether it still owns it.
        CmpPresentationHelperHolder.setPresentationHelper(fragmentPresenter)
        installedCmpHelper = fragmentPresenter

        // Consent handling is skipped when the provider has no privacy-policy consent. The
        // external user id is read lazily through the lambda, and every login-state emission
        // notifies the consent object.
        provider.privacyPolicyConsent?.let { privacyPolicyConsent ->
            privacyPolicyConsent.configure(activity, fragmentPresenter) {
                userProfile.externalUserId
            }
            provider.loginStateProvider.loginState
                .subscribeBy(onNext = {
                    privacyPolicyConsent.loginStateChanged()
                })
                .disposeIn(disposables)
        }

        val appConfig = userProfile.appConfig

        // The updater exists only when the config has an in-app update section; otherwise
        // onResume's update check and onDestroy's cleanup are no-ops.
        appConfig?.inAppUpdateConfig?.let { config ->
            inAppUpdater = InAppUpdater(
                activity,
                config,
                fragmentContainer,
            )
        }

        // The notifier is built around the same restorer instance, so both observe one restoring
        // state.
        automaticIapRestorer = AutomaticIapRestorer().also { automaticIapRestorer ->
            subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(
                resources,
                automaticIapRestorer,
            )
        }

        // The global loading indicator is used unless the restorer reports an automatic paywall
        // restore: true means no indicator, false or a missing restorer means indicator shown.
        val paywallIapContext = PaywallIapContext(
            shouldUseGlobalSyncLoadingIndicator = {
                automaticIapRestorer?.restoringPaywallPurchasesAutomatically != true
            },
            onSyncAccessFinishedWithGlobalLoadingIndicator = { paywallProduct, hadActiveSubscription ->
                subscriptionRestoreUiNotifier?.notifyUserIfNeeded(paywallProduct, hadActiveSubscription)
            },
        )

        // The factory is optional, so purchaseManager may be null; automatic restoring runs only
        // when a manager was created.
        purchaseManager = provider.purchaseManagerFactory?.create(activity, paywallIapContext)
        purchaseManager?.let { automaticIapRestorer?.restorePaywallPurchases(it) }
        // Published as enabled here; it is overwritten with a disabled restorer below when there
        // is no paywall or no asset pack.
        Provider.iapRestorer.update(activity = activity, value = IapRestorer(true, purchaseManager))

        val paywall = provider.paywall
        // The welcome view exists only when the app config defines show-on-launch configurations.
        val welcomeViewPresenter = if (appConfig?.showOnLaunchConfigurations != null) {
            WelcomeViewPresenter(
                assetPackHtmlProvider = assetPackHtmlProvider,
                fragmentContainer = fragmentContainer,
                preferences = WelcomeViewPresenter.preferences(activity),
                legacyPreferences = AndroidVersionUtils.legacyPreferences(activity),
                purchaseManager = purchaseManager,
                paywallIapContext = paywallIapContext,
                paywallAccess = paywall,
                userProfile = userProfile,
                coroutineScope = lifecycleScope,
            )
        } else {
            null
        }

        // The callback removes itself on its first call, so the welcome presenter is notified
        // about restored purchases at most once.
        paywallIapContext.setRestoredActiveSubscriptionCallback {
            welcomeViewPresenter?.notifyOnRestoredPurchases()
            paywallIapContext.setRestoredActiveSubscriptionCallback(null)
        }

        // These presenters stay null unless there is a paywall and an asset pack, and
        // NavigationCoordinator receives them as null in that case.
        var signInViewPresenter: PurchaseFlowViewPresenter? = null
        var registerViewPresenter: PurchaseFlowViewPresenter? = null
        var purchaseViewPresenter: PurchaseFlowViewPresenter? = null
        var purchaseFlowViewPresenterRestoreFlow: PurchaseFlowViewPresenter? = null
        var purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory? = null

        if (paywall != null && assetPackHtmlProvider.hasAssetPack) {
            signInViewPresenter = PurchaseFlowViewPresenter(
                assetPackHtmlProvider = assetPackHtmlProvider,
                fileName = AssetPackHtmlFile.SignInScreen,
                parentView = fragmentContainer,
                paywallAccess = paywall,
                paywallIapContext = paywallIapContext,
                access = legacyAccessInformation(),
                coroutineScope = lifecycleScope,
                purchaseFlowType = "",
            ).also {
                // Each presenter gets its own interactor wired back to that same presenter, with
                // the shared purchase manager and IAP context.
                it.setListener(
                    PurchaseFlowInteractor(
                        it,
                        purchaseManager,
                        paywallIapContext,
                        null,
                    ),
                )
            }
            registerViewPresenter = PurchaseFlowViewPresenter(
                assetPackHtmlProvider = assetPackHtmlProvider,
                fileName = AssetPackHtmlFile.Register,
                parentView = fragmentContainer,
                paywallAccess = paywall,
                paywallIapContext = paywallIapContext,
                access = legacyAccessInformation(),
                coroutineScope = lifecycleScope,
                purchaseFlowType = "",
            ).also {
                it.setListener(
                    PurchaseFlowInteractor(
                        it,
                        purchaseManager,
                        paywallIapContext,
                        null,
                    ),
                )
            }

            // The restore-flow presenter is created only when the config has an editions issue
            // metadata URL.
            if (appConfig?.editionsIssueMetadataUrl != null) {
                purchaseFlowViewPresenterRestoreFlow = PurchaseFlowViewPresenter(
                    assetPackHtmlProvider = assetPackHtmlProvider,
                    fileName = AssetPackHtmlFile.PaywallScreen,
                    parentView = fragmentContainer,
                    paywallAccess = paywall,
                    paywallIapContext = paywallIapContext,
                    access = Single.just("unknown"),
                    coroutineScope = lifecycleScope,
                    purchaseFlowType = "",
                ).also {
                    it.setListener(
                        PurchaseFlowInteractor(
                            it,
                            purchaseManager,
                            paywallIapContext,
                            null,
                        ),
                    )
                }
            }
            purchaseViewPresenter = PurchaseFlowViewPresenter(
                assetPackHtmlProvider = assetPackHtmlProvider,
                fileName = AssetPackHtmlFile.PaywallScreen,
                parentView = fragmentContainer,
                paywallAccess = paywall,
                paywallIapContext = paywallIapContext,
                access = Single.just("unknown"),
                coroutineScope = lifecycleScope,
                purchaseFlowType = PurchaseFlowType.PURCHASE.value,
            ).also {
                it.setListener(
                    PurchaseFlowInteractor(
                        it,
                        purchaseManager,
                        paywallIapContext,
                        null,
                    ),
                )
            }
            // The factory is published through the Provider so other screens can build
            // purchase-flow presenters for this activity.
            purchaseFlowViewPresenterFactory = PurchaseFlowViewPresenterFactory(
                assetPackHtmlProvider = assetPackHtmlProvider,
                fragmentContainer = fragmentContainer,
                paywallAccess = paywall,
                paywallIapContext = paywallIapContext,
                access = Single.just("unknown"),
                purchaseManager = purchaseManager,
            ).also {
                Provider.purchaseFlowViewPresenterFactory.update(activity, it)
            }
        } else {
            // Without a paywall or asset pack, IAP restoring is published as disabled with no
            // purchase manager.
            Provider.iapRestorer.update(activity, IapRestorer(false, null))
        }

        provider.reviewPromptManager?.opportunityToDisplayPrompt(activity)

        // The push article provider exists only when filtered tab configurations are available;
        // IntentChecker and UniversalLinkOpener otherwise get null.
        userProfile.tabConfigurationsFilteredWithTabGroups?.let {
            newsArticleProvider = PushNewsArticleProvider(it)
        }

        // When news is configured, this registers the article opener factory for the activity as a
        // side effect and yields a section opener; without news config it yields null and
        // registers nothing.
        val newsSectionOpenerController = appConfig?.newsConfig?.let {
            Provider.newsArticleOpenerFactory.update(
                activity,
                NewsArticleOpenerController(
                    activity,
                    userProfile,
                    lifecycleScope,
                ),
            )
            NewsSectionOpenerController(it.sectionBaseUrl)
        }

        // One of the two is in the layout: the bottom bar, or the menu drawer of the config's menu navigation.
        val navigationView = activity.findViewById<BottomNavigationView?>(R.id.m_bottom_navigation_bar)
        // Both lookups use nullable types because either view may be absent from the inflated
        // layout.
        val tabNavigator = activity.findViewById<MenuTabNavigator?>(R.id.m_menu_tab_navigator)
        // Missing config falls back to the default bottom bar, no tabs, no tab groups and a
        // non-issues library.
        val bottomTabBarConfiguration = appConfig?.bottomTabBarConfiguration ?: BottomTabBarConfiguration.defaultConfig()
        val tabConfigurations = appConfig?.tabConfigurations?.toList() ?: emptyList()
        val tabGroups = appConfig?.tabGroups?.toList()
        val isIssuesPlatformBased = appConfig?.containsIssues() == true
        val libraryViewController = LibraryViewController(
            activity,
            fragmentManager,
            navigationView,
            tabNavigator,
            bottomTabBarConfiguration,
            tabConfigurations,
            tabGroups,
            isIssuesPlatformBased,
        ).also {
            this.libraryViewController = it
            Provider.libraryViewController.update(activity, it)
        }

        val privacyPolicyPresenter = PrivacyPolicyPresenterFactory.privacyPolicyPresenter(
            fragmentPresenter = fragmentPresenter,
            appConfig = appConfig,
        )

        // Receives every presenter built above, including the nullable ones, and is published for
        // other components of this activity.
        val navigationCoordinator = NavigationCoordinator(
            privacyPolicyPresenter = privacyPolicyPresenter,
            welcomeViewPresenter = welcomeViewPresenter,
            signInViewPresenter = signInViewPresenter,
            registerViewPresenter = registerViewPresenter,
            purchaseFlowViewPresenterRestoreFlow = purchaseFlowViewPresenterRestoreFlow,
            purchaseFlowViewPresenterPurchaseFlow = purchaseViewPresenter,
            purchaseFlowViewPresenterFactory = purchaseFlowViewPresenterFactory,
            fragmentPresenter = fragmentPresenter,
            userProfile = userProfile,
            oauth2LoginManager = provider.oauth2LoginManager,
            context = activity,
            coroutineScope = lifecycleScope,
        ).also {
            this.navigationCoordinator = it
            Provider.navigationCoordinator.update(activity, it)
        }

        universalLinkOpener = UniversalLinkOpener(
            context = activity,
            userProfile = userProfile,
            newsArticleProvider = newsArticleProvider,
            navigationCoordinator = navigationCoordinator,
            newsSectionOpenerController = newsSectionOpenerController,
            fragmentPresenter = fragmentPresenter,
            libraryViewController = libraryViewController,
            coroutineScope = lifecycleScope,
        ).also {
            Provider.universalLinkOpener.update(activity, it)
        }

        // First attempt at the modal startup views; onResume repeats it on every resume.
        showInitialViewsFromNavigation()

        // Each login-state emission gives the welcome view another chance to appear; nothing is
        // subscribed when there is no welcome presenter.
        welcomeViewPresenter?.let {
            provider.loginStateProvider.loginState
                .subscribeBy(onNext = {
                    welcomeViewPresenter.opportuneTimeToDisplayWelcomeView {}
                })
                .disposeIn(disposables)
        }

        // A login request from saved articles opens the modal sign-in view with no extra
        // parameters. The field is read at emission time, so nothing opens after onDestroy.
        provider.savedArticlesService?.loginRequired?.subscribeBy(onNext = {
            this.navigationCoordinator?.showModalSignInView(emptyMap())
        })?.disposeIn(disposables)

        // The notification permission is requested at launch only when the push configuration asks
        // for it.
        if (userProfile.pushNotificationsConfiguration?.requestPermissionOnLaunch == true) {
            notificationsManager.requestNotificationPermission(activity)
        }

        // Books and live audio are configured last, after fragmentPresenter exists for
        // presentBooksFragment.
        configureBooks()
        configureLiveAudio()
    }

    /**
     * Releases resources and nulls the fields, so later onResume or checkIntent calls find nothing
     * to act on.
     */
    fun onDestroy() {
        LibraryAnalytics.removeActivityLoggers(activityId)

        purchaseManager?.dispose()
        purchaseManager = null

        inAppUpdater?.onDestroy()
        inAppUpdater = null

        // Clearing the ad context drops this activity from the registry that init set it in.
        provider.adViewProviderRegistry.updateContext(activity, null)
        libraryViewController?.onDestroyView()
        libraryViewController = null

        // Cleared only while this activity's fragmentPresenter is still the installed CMP helper.
        if (fragmentPresenter != null && installedCmpHelper === fragmentPresenter) {
            CmpPresentationHelperHolder.setPresentationHelper(null)
            installedCmpHelper = null
        }
        fragmentPresenter?.invalidate()
        fragmentPresenter = null

        navigationCoordinator?.invalidate()
        navigationCoordinator = null

        universalLinkOpener = null

        // Inside run, this is the indicator controller, which is removed from the coordinator
        // before the field is cleared.
        remoteDataUpdatingIndicatorController?.run {
            remoteDataUpdateCoordinator.removeListener(this)
            remoteDataUpdatingIndicatorController = null
        }

        // Lets the books module release views tied to this activity, if the module is present.
        BooksGateway.bookLibraryController()?.onDestroyView(activity)
    }

    fun onResume(intent: Intent) {
        // Marks that the main activity has been shown, setting the shared flag only when it is not
        // yet set.
        if (!HelperProvider.mainActivityShown.isSet) {
            HelperProvider.mainActivityShown.set(true)
        }
        // The intent is checked through the guard, not on every resume.
        tasksAfterCreation.run {
            checkIntent(intent)
        }

        standaloneAlertPresenter?.showAppConfigAlertIfNeeded(userProfile)

        // Repeated on each resume so the privacy-policy and welcome views can still appear if
        // their conditions are met later.
        showInitialViewsFromNavigation()

        inAppUpdater?.checkForUpdates()
    }

    private fun showInitialViewsFromNavigation() {
        // The welcome view step is passed as the continuation of the privacy-policy step, so the
        // privacy policy is handled first. The field is re-read inside the lambda.
        navigationCoordinator?.showModalPrivacyPolicyFragmentIfNeeded {
            navigationCoordinator?.showModalWelcomeViewIfNeeded {}
        }
    }

    private companion object {
        /**
         * Tag used when the books module asks fragmentPresenter to present its fragment.
         */
        const val BooksFragmentTag = "Books"

        /**
         * Companion state is shared by every controller instance; it holds the presenter last
         * installed into CmpPresentationHelperHolder by init.
         */
        var installedCmpHelper: FragmentPresenter? = null
    }
}
