/*
 * Shows one news-feed section as a page of a pager. It reads its feed configuration and pager
 * position from the arguments, gets a NewsFeedProviderImpl for that configuration and listens to
 * it. On each new feed it either hands the feed to a News3000ListController or, when the feed
 * carries an asset, replaces the list with a purchase-flow presenter. Page-selection events set
 * isActiveForTheUser, which turns banner ads on or off and, through isActivePublisher, gates
 * impression beacons. Subscriptions tied to the view go into viewDisposeBag, which is cleared in
 * onDestroyView; the rest go into disposeBag, which is disposed in onDestroy.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.analytics.analyticsSectionDataFromTabConfig
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.functions.BiFunction
import fi.selbenix.rxjava.subjects.BehaviorSubject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.lang.ref.WeakReference

class News3000Fragment : Fragment(), ViewModelUpdater.Listener, TabConfigEquality,
    ScrollableFragment, FrontSectionChangeNotifier.FrontSectionChangeNotifierListener,
    ContainerVisibilityListener, NewsFeedProviderImpl.NewsFeedUpdateListener {


    /**
     * Non-null only between onCreateView and onDestroyView; updateViews returns early while it is
     * null, so a feed that arrives then is stored but not shown.
     */
    private var binding: MFragmentN3kListBinding? = null

    /**
     * Pager index of this page, or -1 when the arguments lack it; compared with the notifier's
     * current page and with onPageSelected's argument.
     */
    private var position = 0
    private var groupId: String? = null
    private var section: String? = null
    private var isDynamicContent = false
    /**
     * Read on first access, which is onCreate. API 33 and later use the typed getParcelable; older
     * versions cast the result. The !! throws if the entry is missing or is of another type.
     */
    private val feedConfiguration by lazy {
        val arguments = requireArguments()
        val configuration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(ARG_FEED_CONFIGURATION, NewsFeedClientConfiguration::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<android.os.Parcelable>(ARG_FEED_CONFIGURATION) as? NewsFeedClientConfiguration
        }
        configuration!!
    }
    private var isAuthSection = false

    private val userProfile: UserProfile = Provider.static.userProfile
    private var newsFeedProvider: NewsFeedProviderImpl? = null
    private val frontSectionChangeNotifier: FrontSectionChangeNotifier = Provider.static.frontSectionChangeNotifier
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
    private var viewModelUpdater: ViewModelUpdater? = null
    private var newsListController: News3000ListController? = null
    /**
     * Built with the fragment when it is constructed and handed to every purchase-flow presenter
     * this fragment creates.
     */
    private val mediaUploadHelper: WebViewMediaUploadHelper = WebViewMediaUploadHelper(this)

    /**
     * Last non-null feed received; updateViews uses it as the previous feed to tell whether the
     * asset changed.
     */
    private var latestNewsFeed: NewsFeed? = null
    private val disposeBag = CompositeDisposable()
    /** The subscriptions to the view's list controller; cleared when the view is destroyed. */
    private val viewDisposeBag = CompositeDisposable()
    /**
     * Replays its latest value to late subscribers, so the beacon pipeline built in onViewCreated
     * still sees a selection made earlier.
     */
    private val isActivePublisher = BehaviorSubject.create<Boolean>()
    /**
     * True only while this page is the selected pager page; onCreateView reads it to show ads on a
     * newly built ad provider.
     */
    private var isActiveForTheUser = false

    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null

    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = requireArguments()
        isAuthSection = feedConfiguration.sendAuthorizationHeader

        // Null when Provider.async or its factory is unavailable; feed updates, listeners and the
        // ViewModelUpdater are then all skipped.
        newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(feedConfiguration)

        position = arguments.getInt(ARG_POSITION, -1)
        groupId = arguments.getString(ARG_GROUP_ID, null)
        section = arguments.getString(ARG_SECTION, "")
        isDynamicContent = arguments.getBoolean(ARG_IS_DYNAMIC_CONTENT, false)

        if (isAuthSection) {
            // For authorized sections, each JWT emission starts a feed update. With no
            // entitlements provider, one empty Optional is emitted, so a single update still runs.
            Provider.asyncOptionalSingle { entitlementsProvider }
                .toObservable()
                .flatMap { optional ->
                    optional.value?.jwtObservable ?: Observable.just(Optional<String>(null))
                }
                .subscribeBy(onNext = { startFeedUpdate() })
                .disposeIn(disposeBag)

            // The credentials flow is collected in lifecycleScope, so that collection ends with
            // the fragment's lifecycle rather than through disposeBag.
            Provider.asyncOptionalSingle { oauth2LoginManager }
                .subscribeBy(onSuccess = {
                    it.value?.credentialsDidChangeFlow?.onEach { startFeedUpdate() }?.launchIn(lifecycleScope)
                })
                .disposeIn(disposeBag)
        }

        // Paired with removeListener in onDestroy; onNewsFeedUpdated is the callback.
        newsFeedProvider?.addListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = MFragmentN3kListBinding.inflate(inflater, container, false)

        val context = requireContext()
        // Held weakly so the ad supplier lambda, which outlives this call, does not keep the
        // container alive.
        val weakContainer = WeakReference(container)

        bannerAdViewProvider = FrontSectionBannerAdViewProvider(
            context,
            adViewSupplier = { providerId, adId ->
                weakContainer.get()?.let {
                    // The supplier returns null when the container is gone or still has zero
                    // width, e.g. before layout, so no ad view is created at a width of 0 dp.
                    val densityPixelsWidth = Helpers.convertPixelsToDp(context, it.width).toInt()
                    val densityPixelsHeight = Helpers.convertPixelsToDp(context, it.height).toInt()
                    if (densityPixelsWidth != 0) {
                        adViewProviderRegistry?.createAdView(
                            providerId,
                            adId,
                            densityPixelsWidth,
                            densityPixelsHeight,
                            null
                        )
                    } else {
                        null
                    }
                }
            },
            bannerAdStorage = FrontSectionBannerAdStorage()
        ).also { bannerAdViewProvider ->
            if (isActiveForTheUser) {
                bannerAdViewProvider.setAdsAreVisible(true)
            }
        }

        frontSectionChangeNotifier.addListener(this)
        // A page created while it is already the current page gets no new selection event, so it
        // runs the selection logic itself.
        val fragmentVisibleInViewPager = position == frontSectionChangeNotifier.currentPage
        if (fragmentVisibleInViewPager) {
            // Sync ad visibility with the page that is already selected
            onPageSelected(position)
        }
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        val feedConfiguration = feedConfiguration
        val section1 = section ?: ""
        // Group id or "group" joined with the position, e.g. a null group id at position 2 gives
        // "group-2".
        val groupId1 = "${groupId ?: "group"}-$position"
        val newsFragmentContentView = view.findViewById(R.id.m_n3k_content_view) as TouchInterceptorFrameLayout
        val newsListController = News3000ListController(
            activity,
            userProfile,
            feedConfiguration,
            section1,
            groupId,
            groupId1,
            view,
            newsFragmentContentView,
            newsFeedProvider?.url,
            newsFeedProvider,
            isDynamicContent,
            adViewProvider = bannerAdViewProvider,
            coroutineScope = lifecycleScope
        )

        // A pull-to-refresh request starts an update only when online; otherwise the controller's
        // refreshing state is cancelled.
        newsListController.requestFeedRefreshObservable.subscribeBy(onNext = {
            runIfInternet(
                context,
                block = { startFeedUpdate() },
                onNoInternet = { this.newsListController?.cancelRefreshing() }
            )
        }).disposeIn(viewDisposeBag)

        this.newsListController = newsListController

        // Posted so viewDidAppear runs after the current view pass. It logs a warning if onDestroy
        // has cleared the controller before the posted block runs.
        view.post {
            val controller = this.newsListController
            if (null != controller) {
                controller.viewDidAppear()
            } else {
                Log.warn("missed n3k viewDidAppear event")
            }
        }

        setUpImpressionBeacons(newsListController)

        // Reads the fragment's context when each URL arrives; nothing opens if the fragment is
        // detached by then.
        newsListController.externalUrlOpenObservable.subscribeBy(onNext = { url ->
            context?.let {
                CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
            }
        }).disposeIn(viewDisposeBag)
    }

    /**
     * Returns without subscribing when no beacon poster is available, so no impressions are sent
     * for this page.
     */
    private fun setUpImpressionBeacons(newsListController: News3000ListController) {
        // Holds one combined emission so filter and map can read the active flag and the index set
        // by name.
        class CombinedValues(val isActive: Boolean, val indexes: Set<NewsListIndex>)

        val impressionBeaconPoster = newsFeedProviderFactory?.impressionBeaconPoster ?: return
        val visibleNewsIndexesObservable = newsListController.getVisibleNewsIndexesObservable()
        // combineLatest emits nothing until isActivePublisher has a value, so no beacons are
        // posted before onPageSelected has run at least once. Indexes pass through only while this
        // page is active. Each emission is paired with the visible set before it, so only indexes
        // that have just come into view are sent; the empty seed makes the first one the whole set.
        val indexesToSendBeaconsFor = Observable.combineLatest(
            isActivePublisher,
            visibleNewsIndexesObservable,
            BiFunction { isActivePublisher: Boolean?, positionedPaths: Set<NewsListIndex> ->
                CombinedValues(
                    isActivePublisher!!,
                    positionedPaths
                )
            })
            .filter { it.isActive }
            .map { it.indexes }
            .scan(setOf<NewsListIndex>() to setOf<NewsListIndex>()) { (old, _), new -> new to new - old }
            .map { it.second }

        // Example: active with visible {0,1} posts beacons for 0 and 1; scrolling to {1,2} posts
        // only 2. Deselecting and reselecting with {1,2} still visible posts nothing, because
        // inactive emissions never reach scan.
        indexesToSendBeaconsFor
            .subscribeBy { indexes: Set<NewsListIndex> ->
                indexes.forEach { index ->
                    val impressionBeacons =
                        newsListController.positionedItemAtIndex(index).article?.articleItem?.articleInfo?.article?.impressionBeacons
                    // Items without an article or without impression beacons are skipped.
                    impressionBeacons?.let { impressionBeaconPoster.postToBeacons(it) }
                }
            }.disposeIn(viewDisposeBag)
    }

    /**
     * Called by ViewModelUpdater; the view model is dropped while no controller exists.
     */
    override fun onViewModelUpdate(viewModel: ViewModel) {
        newsListController?.setViewModel(viewModel)
    }

    override fun onContainerAppeared() {
        newsListController?.onContainerAppeared()
    }

    override fun onContainerDisappeared() {
        newsListController?.onContainerDisappeared()
    }

    private fun startFeedUpdate() {
        // Does nothing when no feed provider was obtained in onCreate.
        newsFeedProvider?.update()
    }

    override fun onDetach() {
        // Undoes the registration in onAttach, so onConfigurationChanged stops reaching this
        // fragment through the context.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering the fragment as component callbacks makes the context deliver configuration
        // changes to onConfigurationChanged.
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        newsListController?.onConfigurationChanged(configuration)
    }

    override fun onResume() {
        super.onResume()
        // Every resume requests a fresh feed, in addition to the other update triggers.
        startFeedUpdate()
        // The section front on screen is the screen that an article opened from it comes from.
        PreviousScreenAnalyticsDataTrackerHolder.getTracker()?.let { tracker ->
            val analyticsData = analyticsSectionDataFromTabConfig(userProfile.tabConfigurations?.firstOrNull(::matches))
            tracker.currentSectionFrontAnalyticsData = analyticsData
            tracker.userDidNavigateToScreenWithAnalyticsData(analyticsData)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Skipped without a feed provider. The updater gets userVisibleHint as it is at this
        // moment.
        val newsFeedProvider = newsFeedProvider ?: return
        viewModelUpdater = ViewModelUpdater(
            newsFeedProvider,
            this,
            userVisibleHint,
            remoteDataUpdateCoordinator
        )
    }

    override fun getPosition(): Int {
        return position
    }

    /**
     * A tab without a news-feed URL never matches; otherwise the URLs must be equal.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean =
        tabConfiguration.newsFeedConfig?.url?.let { it == feedConfiguration.url } == true

    override fun resetScroll() {
        newsListController?.let {
            it.scrollToTop()
        }
    }

    override fun onPageSelected(positionInPager: Int) {
        // Example for position 2: selecting 2 while inactive makes the page active and shows ads;
        // selecting 3 hides them; selecting 2 again while already active changes nothing.
        when {
            isActiveForTheUser && position != positionInPager -> {
                isActiveForTheUser = false
                bannerAdViewProvider?.setAdsAreVisible(isActiveForTheUser)
            }

            !isActiveForTheUser && position == positionInPager -> {
                isActiveForTheUser = true
                bannerAdViewProvider?.setAdsAreVisible(isActiveForTheUser)
            }

            else -> {
                // No ops
            }
        }
        // Published in every branch, including the no-op one, so the beacon pipeline always gets
        // the current state.
        isActivePublisher.onNext(isActiveForTheUser)
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Authorized sections refresh each time they become visible to the user.
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    override fun onNewsFeedUpdated(url: String, latestNewsFeed: NewsFeed?) {
        // A null feed is ignored and latestNewsFeed keeps its previous value.
        val latestNewsFeedForView = latestNewsFeed ?: return
        // Runs before latestNewsFeed is replaced, so updateViews compares against the previous
        // feed.
        updateViews(latestNewsFeedForView, this.latestNewsFeed)
        this.latestNewsFeed = latestNewsFeedForView
    }

    private fun updateViews(newsFeed: NewsFeed, oldFeed: NewsFeed?) {
        val binding = this.binding ?: return

        val alternateViewContainer = binding.mAlternateViewContainer
        val n3kContentView = binding.mN3kContentView
        val n3kContentScrollView = binding.mN3kContentScrollView

        val asset = newsFeed.asset
        // Without an asset, any purchase view is disposed and removed, the list is shown, and
        // pull-to-refresh is enabled again.
        if (asset == null) {
            purchaseFlowViewPresenter?.dispose(true)
            purchaseFlowViewPresenter = null
            alternateViewContainer.removeAllViews()
            alternateViewContainer.visibility = View.GONE
            n3kContentView.visibility = View.VISIBLE
            n3kContentScrollView.visibility = View.VISIBLE
            newsListController?.onFeedUpdated(newsFeed)

            binding.mNewsListRefreshContainer.isEnabled = true
            return
        }

        // Compares assets with equals. The presenter is rebuilt when the asset changed, the
        // alternate view is hidden, or no presenter exists; otherwise only its context is updated.
        val contentUpdated = newsFeed.asset != oldFeed?.asset
        val alreadyShowing = alternateViewContainer.visibility == View.VISIBLE
        val currentPurchaseFlowViewPresenter = purchaseFlowViewPresenter

        if (contentUpdated || !alreadyShowing || currentPurchaseFlowViewPresenter == null) {
            currentPurchaseFlowViewPresenter?.dispose(true)

            alternateViewContainer.visibility = View.VISIBLE
            n3kContentView.visibility = View.GONE
            n3kContentScrollView.visibility = View.GONE

            // The presenter is built in the callback given to last, using the factory it supplies,
            // which may be null.
            Provider.purchaseFlowViewPresenterFactory
                .last { updatePresenter(newsFeed, alternateViewContainer, it) }

            // Pull-to-refresh stays disabled while the purchase view replaces the list.
            binding.mNewsListRefreshContainer.isEnabled = false
        } else {
            currentPurchaseFlowViewPresenter.updateContext()
        }
    }

    private fun updatePresenter(
        newsFeed: NewsFeed,
        container: TouchInterceptorFrameLayout,
        presenterFactory: PurchaseFlowViewPresenterFactory?
    ) {

        // With no factory, or an asset that has become null, no presenter is shown and the field
        // ends up null or unchanged.
        val purchaseFlowViewPresenter = presenterFactory?.presenterFromAsset(
            newsFeed.asset ?: return,
            configuration = PurchaseFlowViewPresenter.Configuration(
                showCustomBorder = true,
                closeable = true
            ),
            coroutineScope = viewLifecycleOwner.lifecycleScope,
            container = container,
            mediaUploadHelper = mediaUploadHelper,
            presenterDismissedCallback = {
                Provider.fragmentPresenter.last { fragmentPresenter ->
                    if (isDynamicContent && fragmentPresenter != null) {
                        try {
                            fragmentPresenter.popFragment()
                        } catch (e: Throwable) {
                            Log.warn(e)
                        }
                    }
                }
            }
        )
        purchaseFlowViewPresenter?.presentView()
        this.purchaseFlowViewPresenter = purchaseFlowViewPresenter
    }

    override fun onDestroyView() {
        // The controller is told about view teardown but kept until onDestroy, so a view recreated
        // from the back stack rebuilds it in onViewCreated.
        newsListController?.onDestroyView()
        newsListController?.let {
            it.viewDidDisappear()
        } ?: run {
            Log.warn("missed n3k viewDidDisappear event")
        }
        // Cleared rather than disposed, so the same bag can hold the next view's subscriptions.
        viewDisposeBag.clear()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Listeners are removed and the ad provider is invalidated before the references are
        // dropped.
        viewModelUpdater?.onDestroy()
        frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()
        // Disposed for good, since nothing is added to it after onDestroy.
        disposeBag.dispose()

        viewModelUpdater = null
        newsListController = null

        bannerAdViewProvider = null
        super.onDestroy()
    }

    /**
     * Re-read from Provider.async on every access; null whenever the async provider is
     * unavailable.
     */
    private val adViewProviderRegistry: AdViewProviderRegistry?
        get() = Provider.async?.adViewProviderRegistry

    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    companion object {
        private const val ARG_FEED_CONFIGURATION = "news_list_configuration"
        private const val ARG_POSITION = "position"
        private const val ARG_GROUP_ID = "group_id"
        private const val ARG_SECTION = "section"
        private const val ARG_IS_DYNAMIC_CONTENT = "is_dynamic_content"
        /**
         * Public aliases of the argument keys, so code elsewhere can read these values from the
         * bundle.
         */
        const val IS_DYNAMIC_CONTENT = ARG_IS_DYNAMIC_CONTENT
        const val SECTION = ARG_SECTION

        @JvmStatic
        fun newInstance(
            position: Int,
            configuration: NewsFeedClientConfiguration,
            groupId: String,
            section: String,
            isDynamicContent: Boolean = false
        ): News3000Fragment {
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            // Read back lazily by feedConfiguration, which requires it to be present.
            args.putParcelable(ARG_FEED_CONFIGURATION, configuration)
            args.putString(ARG_GROUP_ID, groupId)
            args.putString(ARG_SECTION, section)
            // IS_DYNAMIC_CONTENT is the same key that onCreate reads as ARG_IS_DYNAMIC_CONTENT.
            args.putBoolean(IS_DYNAMIC_CONTENT, isDynamicContent)
            val fragment = News3000Fragment()
            fragment.arguments = args
            return fragment
        }
    }
}
