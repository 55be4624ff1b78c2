/*
 * Builds and wires the whole book library runtime, then drives its content refresh. The
 * constructor creates the shared stores, networking clients, the book library, positions and
 * loading controllers, and publishes them into the global `Provider` registry; it also restores
 * the last audio player. `start()` applies the cached appconfig, subscribes to connectivity and
 * calls `refreshContent()`. Each appconfig download then configures the remaining services once,
 * downloads the app content, and moves `contentState` to ready or failed, taking an Editions init
 * into account. View-bound work goes through a `BookLibraryViewController` that exists only
 * between `showLibraryInView` and `onDestroyView`, so `configureViews` must come before
 * `showLibraryInView` to reach that view.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.analytics.ReaderEventLogger
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventForwarder
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.analytics.BooksMultiAnalytics
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.ColorStateListProvider
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.binding.DefaultFontProvider
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.binding.FontProvider
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.feed.PodcastProvider
import fi.selbenix.booklibraryui.feed.RecommendationsRequests
import fi.selbenix.booklibraryui.feed.RecommendationsSerializer
import fi.selbenix.booklibraryui.feed.RemoteMetadataProvider
import fi.selbenix.booklibraryui.feed.SourcePreference
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.fragments.PodcastFragment
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.imageloading.createPicasso
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.booklibraryui.library.LocalItemStore
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.booklibraryui.model.ItemProvider
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.playlists.PlaylistStore
import fi.selbenix.booklibraryui.playlists.PlaylistsAudiobooksGateway
import fi.selbenix.booklibraryui.playlists.PlaylistsDiskStore
import fi.selbenix.booklibraryui.playlists.PlaylistsNetworking
import fi.selbenix.booklibraryui.playlists.TrackMetadataNetworking
import fi.selbenix.booklibraryui.position.MediaType
import fi.selbenix.booklibraryui.position.MediaTypeSerialization
import fi.selbenix.booklibraryui.position.PositionEventBridge
import fi.selbenix.booklibraryui.position.PositionSyncCommand
import fi.selbenix.booklibraryui.position.PositionSyncDelay
import fi.selbenix.booklibraryui.position.PositionSyncLocalStore
import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.booklibraryui.position.PositionSyncReducerContext
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.position.PositionSyncState
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.booklibraryui.readinglist.ReadingListHostStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncService
import fi.selbenix.booklibraryui.recommendations.CompositionRecommendationsFetch
import fi.selbenix.booklibraryui.recommendations.RecommendationsNetworking
import fi.selbenix.booklibraryui.recommendations.RecommendationsProvider
import fi.selbenix.booklibraryui.search.SearchResultsProvider
import fi.selbenix.booklibraryui.settings.AlbumPlaybackSettingsStore
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.RAssert
import fi.selbenix.common.Scopes
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.ExternalValueProviderImpl
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.appconfig.DateFormatFactory
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.TokenRequestTrigger
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.LibraryVisibilityTracker
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.take

/**
 * Constructing a second instance in the same process throws `AssertionError`. The
 * `extraCompositions` keys `"_categories"` and `"_music"` switch on the categories and music
 * compositions. Without `appdataNetworking`, the networking is taken from `adManager` through
 * `AdsPrivateApi`. `bookOpening`, `categoryListIconProvider` and the binding overrides are stored
 * in `Provider` even when null; fonts and colors fall back to defaults.
 */
class BookLibraryController(
    private val context: Context,
    applicationIdentifier: String,
    private val extraCompositions: Collection<String> = emptyList(),
    adManager: AdManager,
    tokenProvider: TokenProvider,
    editionsBooksContext: EditionsBooksContext? = null,
    bookOpening: BookOpening? = null,
    categoryListIconProvider: CategoryListIconProvider? = null,
    bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
    fontProvider: DataBindingValueProvider.Fonts? = null,
    colorProvider: DataBindingValueProvider.Colors? = null,
    appdataNetworking: AppdataNetworking? = null,
    private val analyticsEventListener: BooksAnalyticsEventListener? = null
) {

    /**
     * This is the same wrapper as `Provider.eventLogger`. `configureEventLogging` fills it at most
     * once and uses `isSet()` as its guard, so later appconfig downloads never build a second
     * analytics pipeline.
     */
    val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> = Provider.eventLogger
    /**
     * It is registered as an audiobook player event listener in `init`. Its `state` stream feeds
     * both the miniplayer and the `PlayerStateManager` that saves the last player.
     */
    val audioPlayerGateway = AudioPlayerGateway(this)

    /**
     * Moved to waiting when a fresh appconfig arrives, and to ready or failed by
     * `checkAppContentState`. `openDetailView` waits on its flow until it reaches READY.
     */
    val contentState: ContentState = ContentState()

    /**
     * Clients built here hold this wrapper rather than the host's provider, so
     * `updateTokenProvider` can swap the underlying provider without rebuilding networking,
     * ratings, playlist or sync clients.
     */
    private val tokenProvider: UpdatableUiTokenProvider = UpdatableUiTokenProvider(tokenProvider)
    /**
     * The UI executor is used as the "main" side and the filesystem executor as the "background"
     * side for the disk-backed stores built below.
     */
    private val mainExecutor = ExecutorPool.uiExecutor
    private val backgroundExecutor = ExecutorPool.fsExecutor

    /**
     * Holds subscriptions that live as long as the controller: connectivity, unavailable guids,
     * reading-list validation, Editions init and user-state resets.
     */
    private val libraryLifecycleDisposeBag = CompositeDisposable()
    /**
     * Holds subscriptions tied to the current view, currently the miniplayer feed. It is cleared
     * in `onDestroyView` so a destroyed view stops receiving playback state.
     */
    private val viewLifecycleDisposeBag = CompositeDisposable()

    /**
     * `checkForReviewPrompt` pushes into this only when the review prompt reports an opportune
     * moment.
     */
    private val reviewPromptPublisher: PublishSubject<Unit> = PublishSubject.create()

    val opportuneMomentForReviewPrompt: Observable<Unit> = reviewPromptPublisher

    /**
     * Fired after each successful app content download. `BookLibraryCategories` receives this
     * subject in `init` so it can react to new content.
     */
    private val appContentUpdatedPublisher: PublishSubject<Unit> = PublishSubject.create()
    // Emits when the action bars should be updated
    private val actionBarUpdatedPublisher: MutableSharedFlow<Unit> = MutableSharedFlow()
    /**
     * The backing flow has no replay and no buffer. An emit with no collector is dropped, and an
     * emit with collectors suspends until they have received it, which is why `updateActionBars`
     * emits from a coroutine.
     */
    internal val actionBarUpdated: SharedFlow<Unit> = actionBarUpdatedPublisher.asSharedFlow()

    /**
     * Null before `showLibraryInView` and after a matching `onDestroyView`. Every view-bound call
     * here uses safe calls, so those calls do nothing while no view exists.
     */
    private var viewController: BookLibraryViewController? = null
    /**
     * Set only through `configureViews`. Its value at the time of `showLibraryInView` is handed to
     * the view controller.
     */
    internal var actionBarProvider: ActionBarProvider? = null
        private set

    /**
     * Forwards process foreground and background transitions to the private handlers below.
     * `ApplicationLifecycle` is created with this listener in `init`.
     */
    private val applicationLifecycleListener = object : ApplicationLifecycle.Callbacks {
        override fun onAppToForeground() {
            this@BookLibraryController.onAppToForeground()
        }

        override fun onAppToBackground() {
            this@BookLibraryController.onAppToBackground()
        }
    }

    /**
     * Null whenever no view controller is attached.
     */
    internal val currentTab: ITab?
        get() {
            return viewController?.currentTab
        }

    /**
     * Returns the updater the view controller was built with, or null when there is no view.
     */
    internal val featuredHeaderViewUpdater: FeaturedHeaderViewUpdater?
        get() {
            return viewController?.featuredHeaderViewUpdater
        }

    /**
     * It is read lazily by the cover size lambda in `init`, so a configuration set later still
     * changes default cover sizes. The view controller, in contrast, keeps the value it was built
     * with.
     */
    internal var uiConfiguration: BookLibraryUiConfiguration? = null
        private set

    /**
     * Used for fragments opened from outside the tabs and for `openBooksView`. When it is null
     * those paths fall back to the tab bar or do nothing.
     */
    private var externalFragmentOpener: ((fragment: Fragment) -> Unit)? = null

    /**
     * Backs both the synced reading list service and the local-only `ReadingListHostStore`,
     * depending on whether the appconfig has a sync URL.
     */
    private val readingListHost: ReadingListHost
    /**
     * Kept only when an Editions context is given. While it is null, `checkAppContentState` uses
     * the feed state directly.
     */
    private var editionsInitToken: EditionsInitToken? = null

    /**
     * Stored by `start()` and invoked with the raw appconfig JSON each time the cached or
     * downloaded config is applied.
     */
    private var appconfigDataCallback: ((appconfig: String) -> Unit)? = null
    /**
     * Set on the first appconfig download callback, whatever its result. Until then
     * `onAppToForeground` does nothing, so the first launch refresh is not doubled.
     */
    private var initialContentFetchCompleted = false
    /**
     * Downloads the compositions with the ratings and composition providers. `downloadAppContent`
     * runs it after the library has loaded.
     */
    private val appContentDownload: AppContentDownload

    private val appdataNetworking: AppdataNetworking
    private val preferences: SharedPreferences
    private val legacyPreferences: SharedPreferences
    private val applicationLifecycle: ApplicationLifecycle
    private val networkStateProvider: NetworkStateProvider
    private val cacheDir: File
    private val appconfigStore: AppconfigStore<BooksConfig>
    private val appconfigDownload: AppconfigDownload<BooksConfig>
    private val bookLibrary: BookLibrary
    private val urlProvider: BookLibraryUrlProvider
    private val readingListController: ReadingListController

    init {
        // The global registry can hold one controller. A second construction fails here, before
        // any state is touched.
        if (Provider.bookLibraryController.isSet()) {
            throw AssertionError("Only one instance of BookLibraryController can be created during the lifetime of the hosting application")
        }
        Provider.bookLibraryController.set(this)

        // The same instance serves as both networking arguments that many clients below take.
        this.appdataNetworking = appdataNetworking ?: AdsPrivateApi.appdataNetworking(adManager)

        preferences = context.getSharedPreferences("richie_books_prefs", Context.MODE_PRIVATE)
        // The legacy preferences hold the "First launch" flag and are handed to `RatingsProvider`.
        legacyPreferences = AndroidVersionUtils.legacyPreferences(context)

        // The listener object is already initialised here because its property comes earlier in
        // declaration order.
        applicationLifecycle = ApplicationLifecycle(applicationLifecycleListener)

        networkStateProvider = NetworkStateProvider(context, true)

        // This directory is under `filesDir`, not the system cache. It holds the metadata, podcast
        // metadata and related-recommendations caches.
        cacheDir = File(context.filesDir, "richie-booklibraryui")
        // Shared by the store, which keeps the parsed config under `"books_config"`, and by the
        // download.
        val appconfigPreferences =
            context.getSharedPreferences("richie-booklibraryui-appconfig", Context.MODE_PRIVATE)

        // It is published at once, so code that runs before the first download can read the last
        // cached config.
        appconfigStore = AppconfigStore(
            BooksConfig.serializer(),
            appconfigPreferences,
            "books_config"
        ).also { Provider.appconfigStore.set(it) }

        // Fetches the app-specific config URL. Results land in `appconfigStore`, and
        // `refreshContent` reads them in its completion callback.
        appconfigDownload = AppconfigDownload(
            UrlProvider.appConfigUrl(context, applicationIdentifier),
            this.appdataNetworking,
            this.appdataNetworking,
            appconfigStore,
            appconfigPreferences,
            networkStateProvider
        )

        // URL prefixes for compositions, books and podcasts come from the current appconfig
        // through this provider. Each `configure*` method returns early when its prefix is still
        // null.
        urlProvider = BookLibraryUrlProvider(appconfigStore)

        val contentProvider = Provider.appContentProvider
        // The size lambda runs on each request. It uses `uiConfiguration.defaultCoverSize` when
        // set, and otherwise a square whose side is the small list item width; a 120 px dimension
        // gives 120×120.
        val coverInfoProvider =
            CoverInfoProvider(contentProvider) {
                uiConfiguration?.defaultCoverSize ?: run {
                    val widthAndHeight =
                        context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small)
                    IntSize(widthAndHeight, widthAndHeight)
                }
            }
        // Local item data is stored under the item directory in `filesDir`, with reads and writes
        // split between the UI and filesystem executors.
        val coverStore = LocalItemStore(
            FileProvider.localItemDirectory(context, context.filesDir),
            GsonProvider.defaultGson,
            mainExecutor,
            backgroundExecutor
        )

        // The central library takes the wrapped token provider, so token swaps reach its
        // networking.
        bookLibrary =
            BookLibrary(
                context,
                adManager,
                editionsBooksContext,
                urlProvider,
                this.tokenProvider,
                this.appdataNetworking,
                this.appdataNetworking,
                coverInfoProvider,
                coverStore,
                JsonSerialization.default
            )
        // Reading list storage is attached later by `configureReadingListSync`. Until then
        // `hasReadingListStore` is false.
        readingListController = ReadingListController(bookLibrary)
        readingListHost = DefaultReadingListHost(context)

        // `BookPositions` and the audio gateway both listen to audiobook player events from the
        // library. The gateway's state feeds the miniplayer and the player state saver.
        val bookPositions = BookPositions(bookLibrary)
        bookLibrary.addAudiobookPlayerEventListener(bookPositions)
        bookLibrary.addAudiobookPlayerEventListener(audioPlayerGateway)
        val lastAccessedStore = LastAccessedStore(context)

        // Checks whether a book may be opened. It uses the network state and URLs from the current
        // appconfig.
        val bookOpeningAccessCheck = BookOpeningAccessCheck(
            this.appdataNetworking,
            this.appdataNetworking,
            networkStateProvider,
            urlProvider
        )

        // Opening a book goes through here. It records last access, checks access, and reports to
        // the Editions logger when one is present.
        val bookLoadingController = BookLoadingController(
            bookLibrary,
            this.tokenProvider,
            bookOpening,
            readingListController,
            lastAccessedStore,
            bookOpeningAccessCheck,
            editionsBooksContext?.eventLogger
        )

        // It waits on providers that are filled later: book positions just below, the read-books
        // store and the app content provider after appconfig. The filter controller appears only
        // once all three exist.
        configureLibraryFilterController(context, readingListController, lastAccessedStore)

        // The Editions init token gates content readiness in `checkAppContentState`. Its logger
        // later feeds book completion into the read-books list.
        if (editionsBooksContext != null) {
            this.editionsInitToken = editionsBooksContext.initToken
            Provider.editionsEventLogger.set(editionsBooksContext.eventLogger)
        }

        // Must run before any binding reads fonts or colors, because it installs the defaults.
        configureResourceProviders(context, fontProvider, colorProvider)

        // `extraCompositions` is passed through, so host-requested compositions are downloaded
        // with the main feed.
        appContentDownload =
            AppContentDownload(
                Provider.ratingsProvider,
                Provider.compositionProvider,
                networkStateProvider,
                appconfigStore,
                extraCompositions
            )

        // Categories are enabled only when the host asked for the `"_categories"` composition.
        Provider.bookLibraryCategories.set(
            BookLibraryCategories(
                extraCompositions.contains("_categories"),
                Provider.compositionProvider,
                appContentUpdatedPublisher
            )
        )

        // Providers
        Provider.tokenProvider.set(this.tokenProvider)
        // Registration order matters only for code that reads these with `get()` right away.
        // Waiters on `single` receive them whenever they arrive.
        Provider.bookLoadingController.set(bookLoadingController)
        Provider.categoryListIconProvider.set(categoryListIconProvider)
        Provider.lastAccessedStore.set(lastAccessedStore)
        Provider.bookPositions.set(bookPositions)
        // Wrapped in `Optional` so consumers get a value even when the host passed no
        // `bookOpening`. `configurePlaylists` reads it and unwraps with `.value`.
        Provider.bookOpening.set(Optional(bookOpening))
        Provider.bookLibrary.set(bookLibrary)
        Provider.coverInfoProvider.set(coverInfoProvider)
        // Takes the playlist store wrapper itself, not its value, because the playlist store is
        // configured only after appconfig.
        val itemProvider = ItemProvider(bookLibrary, Provider.playlistStore)
        Provider.itemProvider.set(itemProvider)
        Provider.readingListController.set(readingListController)
        Provider.albumPlaybackSettingsStore.set(AlbumPlaybackSettingsStore(context))
        Provider.bindingOverrideAdapterFactory
            .set(BindingOverrideAdapterFactoryImpl(bindingOverrideAdapterFactory))

        // The last player is saved as it plays and opened again when the content is first ready.
        // Its file is written and deleted one at a time, in order: a closed player's delete comes
        // after the save of its pause.
        val playerStateStore = PlayerStateStore(
            Scopes.main, Dispatchers.IO.limitedParallelism(1), File(context.filesDir, "player_state.json"), JsonSerialization.default
        )
        // Watches the audio gateway state and saves the current player through the store. Its
        // subscriptions go into the library-lifetime bag.
        val playerStateManager =
            PlayerStateManager(Scopes.main, playerStateStore, itemProvider, audioPlayerGateway.state, libraryLifecycleDisposeBag)
        // Started before restoration so a restored player's state is saved from the start.
        playerStateManager.start()
        // The activity is read lazily through the lambda because no view controller exists yet
        // during construction. Restoration waits on `contentState`.
        PlayerStateRestoration(
            context, contentState, playerStateManager, itemProvider, { viewController?.activity }, bookLoadingController, bookLibrary
        ).restoreAudioPlayerIfNeeded()
    }

    /**
     * Turns a feed result into a `contentState` change, taking the Editions init into account when
     * one exists. For example, a READY feed with Editions still WAITING changes nothing until the
     * init reports COMPLETED; it then becomes ready.
     */
    private fun checkAppContentState(feedState: ContentState.State) {
        // Feed results can only be READY or FAILED here. WAITING is reported as an error, and
        // thrown when hard assertions are on.
        fun checkBooksFeedState(state: ContentState.State) {
            when (state) {
                ContentState.State.READY -> contentState.onContentReady()
                ContentState.State.FAILED -> contentState.onContentFetchFailed()
                ContentState.State.WAITING -> {
                    if (RAssert.hardAssertionsEnabled) {
                        throw AssertionError("Assertion failure!")
                    }
                    Log.error { "Feed state can't go waiting." }
                    DebugUtils.printStackTrace(2)
                }
            }
        }

        // With an Editions token, the decision waits for its init result and the subscription
        // joins the library bag. Without a token the whole chain is null, and the elvis applies
        // the feed state at once.
        this.editionsInitToken?.initCompleted?.subscribeBy { initCompletion ->
            when (initCompletion) {
                EditionsInitToken.InitCompletion.WAITING -> Log.debug { "Waiting for Editions init." }
                // A failed Editions init fails the content only when Editions properties are required
                EditionsInitToken.InitCompletion.FAILED -> {
                    // A null appconfig counts as not requiring Editions properties. Then a failed
                    // Editions init does not fail the content.
                    if (appconfigStore.appconfig?.hasRequiredEditionsProperties == true) {
                        contentState.onContentFetchFailed()
                    } else {
                        checkBooksFeedState(feedState)
                    }
                }
                EditionsInitToken.InitCompletion.COMPLETED -> checkBooksFeedState(feedState)
            }
        }?.also { it.disposeIn(libraryLifecycleDisposeBag) } ?: checkBooksFeedState(feedState)
    }

    /**
     * Asks the configured review prompt whether now is a good moment. A missing prompt yields
     * false, and only true emits on `opportuneMomentForReviewPrompt`.
     */
    private fun checkForReviewPrompt() {
        Provider.reviewPrompt.single
            .flatMap { reviewPrompt ->
                reviewPrompt.value?.opportuneMomentForReviewPrompt() ?: Single.just(false)
            }
            .subscribeBy(onSuccess = { if (it) reviewPromptPublisher.onNext(Unit) })
    }

    /**
     * Writes a process-wide flag shared with the tab bar code, not per-controller state.
     */
    fun setLibraryVisible(libraryVisible: Boolean) {
        LibraryVisibilityTracker.isLibraryVisible = libraryVisible
    }

    val isLibraryVisible: Boolean
        get() = LibraryVisibilityTracker.isLibraryVisible

    /**
     * False when no view exists.
     */
    internal fun hasTab(tab: Tab): Boolean {
        return viewController?.hasTab(tab) == true
    }

    /**
     * Builds a fresh view controller from the current `uiConfiguration` and `actionBarProvider`.
     * Call `configureViews` first for those to take effect.
     */
    fun showLibraryInView(
        activity: Activity,
        containerView: ViewGroup,
        fragmentManager: FragmentManager,
        tabBarType: TabBarType = TabBarType.TOP,
        tabs: List<ITab> = Tab.defaultTabs,
        initialTab: ITab = Tab.FEATURED,
        headerViewUpdater: FeaturedHeaderViewUpdater? = null
    ) {
        // An `initialTab` not in `tabs` falls back to the first tab. An empty `tabs` list throws
        // `NoSuchElementException`.
        val defaultTab = if (tabs.contains(initialTab)) initialTab else tabs.first()
        // Marks the library visible through the shared tracker before the view is built.
        LibraryVisibilityTracker.isLibraryVisible = true
        val viewController =
            BookLibraryViewController(
                this,
                activity,
                containerView,
                fragmentManager,
                tabBarType,
                tabs,
                defaultTab,
                uiConfiguration,
                contentState,
                actionBarProvider,
                headerViewUpdater
            )
        this.viewController = viewController
        val miniplayerController = viewController.miniplayerController
        // Only views that have a miniplayer get the playback feed. The subscription lives in the
        // view bag and ends in `onDestroyView`.
        if (miniplayerController != null) {
            audioPlayerGateway.state
                .subscribeBy { stateContainer ->
                    miniplayerController.onPlaybackStateChanged(stateContainer)
                }
                .disposeIn(viewLifecycleDisposeBag)
        }
    }

    /**
     * Only stores the values. `actionBarProvider` and `uiConfiguration` reach a view when it is
     * next built in `showLibraryInView`, while the fragment opener is read on each open.
     */
    fun configureViews(
        actionBarProvider: ActionBarProvider?,
        uiConfiguration: BookLibraryUiConfiguration?,
        externalFragmentOpener: ((fragment: Fragment) -> Unit)?
    ) {
        this.actionBarProvider = actionBarProvider
        this.uiConfiguration = uiConfiguration
        this.externalFragmentOpener = externalFragmentOpener
    }

    /**
     * Call once after construction. It hooks connectivity, starts cover image loading, applies the
     * cached appconfig, loads the library and starts the first refresh.
     */
    fun start(appconfigDataCallback: ((appconfig: String) -> Unit)? = null) {
        this.appconfigDataCallback = appconfigDataCallback
        // Each reconnect refreshes content, including the Editions feed. A disconnect does
        // nothing.
        networkStateProvider.getConnectionListener().subscribe { connected ->
            if (connected) {
                refreshContent(true)
            }
        }.disposeIn(libraryLifecycleDisposeBag)
        // `Provider.coverImageLoading` is filled once Picasso has been created asynchronously, so
        // early cover loads may wait on it.
        createPicasso(
            context,
            networkStateProvider
        ).subscribeBy { Provider.coverImageLoading.set(CoverImageLoading(it)) }

        // Cached config is applied right away so search and review prompt settings, and the host
        // callback, do not wait for the network.
        appconfigStore.appconfigJsonString?.let { json ->
            updateBookLibraryAppconfig(json)
            appconfigDataCallback?.invoke(json)
        }

        // Only these services are configured from the cached config. Event logging, ratings,
        // recommendations and content providers wait for the downloaded config in
        // `refreshContent`.
        appconfigStore.appconfig?.let { appconfig ->
            configureReadingListSync(appconfig)
            configurePositionSync(appconfig)
            configureReadBooksListSync(appconfig)
            configurePlaylists(appconfig)

            configureCompositionProvider()
            configurePodcastProvider()
        }

        // Loading comes before the refresh so `downloadAppContent`, which waits on
        // `libraryLoaded`, can continue.
        bookLibrary.load()
        refreshContent()
    }

    /**
     * Asks every resource provider to re-emit, so bound views pick up new colors, fonts, color
     * state lists and drawables.
     */
    fun updateColorsAndFonts() {
        ColorProvider.notifyChange()
        FontProvider.notifyChange()
        ColorStateListProvider.notifyChange()
        DrawableProvider.notifyChange()
    }

    /**
     * Events from here should clear global state
     */
    fun resetUserState() {
        // Waits for all four providers, then wipes books, reading list, ratings, read-books list
        // and playlists. The library listeners are told last, so they see the cleared state.
        Singles.zipToTuple(
            Provider.ratingsProvider.single,
            Provider.readBooksListStore.single,
            Provider.playlistStore.single,
            Provider.bookLibrary.single
        ).subscribeBy { (ratingsProviderOptional, readBookListStoreOptional, playlistStoreOptional, bl) ->
            bl.deleteAllBooks()
            readingListController.clear()
            ratingsProviderOptional.value?.clearUserRatings()
            readBookListStoreOptional.value?.clear()
            playlistStoreOptional.value?.clear()
            bl.notifyListenersOnLibraryUpdated()
        }.disposeIn(libraryLifecycleDisposeBag)

        // Position sync state is cleared separately, and only if the service already exists.
        // Otherwise this step is skipped.
        Provider.positionSyncService.get()?.value?.clearUserState()
    }

    /**
     * UI state within Library should get reset
     */
    fun resetLibraryViewState() {
        // Does nothing when no view is attached.
        viewController?.resetViewState()
    }

    /**
     * The remote reading list, read-books list and playlists refresh without waiting on each
     * other. Library listeners are notified only after ratings finish refreshing.
     */
    fun refreshUserState() {
        Singles.zipToTuple(
            Provider.ratingsProvider.single,
            Provider.readBooksListStore.single,
            Provider.playlistStore.single,
            Provider.bookLibrary.single
        ).subscribeBy {
            val (ratingsProviderOptional, readBookListStoreOptional, playlistStoreOptional, bl) = it
            readingListController.refreshRemoteReadingList()
            readBookListStoreOptional.value?.refresh()
            playlistStoreOptional.value?.refresh()
            ratingsProviderOptional.value?.refresh()?.subscribeBy {
                bl.notifyListenersOnLibraryUpdated()
            }
        }.disposeIn(libraryLifecycleDisposeBag)

        // Restarts position sync if it has been configured.
        Provider.positionSyncService.get()?.value?.start()
    }

    /**
     * Called when Activity is recreated after show library
     */
    fun verifyViewStateAfterActivityRestore() {
        viewController?.verifyStateAfterActivityRestore()
    }

    /**
     * Only the activity that owns the current view may tear it down. This keeps a late destroy
     * from an old activity from removing a newer view.
     */
    fun onDestroyView(activity: Activity) {
        if (viewController?.activity == activity) {
            viewLifecycleDisposeBag.clear()
            viewController?.onDestroyView()
            viewController = null
        }
    }

    /**
     * Drops cached data and library books for items the content provider reports as unavailable.
     * Guids that resolve to a playlist are kept: given {A, B} where B is a playlist, only A is
     * removed.
     */
    private fun closeAndRemoveUnavailableBooks(unavailableGuids: Collection<Guid>) {
        if (unavailableGuids.isEmpty()) {
            return
        }

        // Without a playlist store nothing is counted as valid, so every unavailable guid is
        // removed.
        val validGuids = Provider.playlistStore.get()?.value?.let { playlistStore ->
            unavailableGuids.mapNotNull { guid ->
                val item = playlistStore.playlist(guid)
                item?.guid
            }
        } ?: emptyList()

        val guidsToRemove = unavailableGuids - validGuids
        Log.debug { "Removing ${guidsToRemove.size} books." }

        // Metadata and related-items caches are purged for the same guids. Each runs whenever its
        // provider delivers.
        Provider.bookMetadataProvider.get { meta ->
            meta.removeCachedMetadata(guidsToRemove)
        }
        Provider.relatedItemsProcessor.get { recs ->
            recs.value?.removeCachedItems(guidsToRemove)
        }

        Provider.bookLibrary.get()?.let { bl ->
            val libraryGuids = guidsToRemove.mapNotNull { bl.book(it)?.guid }

            if (libraryGuids.isNotEmpty()) {
                bl.delete(libraryGuids)
            }
        }
    }

    /**
     * The item lookup waits for the item provider; the open is skipped if no view exists by then.
     */
    internal fun openAudioPlayerWithItemGuid(itemGuid: Guid) {
        Provider.itemProvider.get { itemProvider ->
            viewController?.openAudioPlayerWithItemGuid(itemProvider.item(itemGuid))
        }
    }

    /**
     * Waits until content is READY, or acts at once if it already is, then switches to `tab` when
     * the view has it and opens the details there.
     */
    fun openDetailView(itemId: Guid, tab: Tab = Tab.LIBRARY) {
        contentState.contentStateFlow
            .filter { it == ContentState.State.READY }
            .take(1)
            .onCompletion {
                // When `tab` is not in the view, the details open in whatever tab is current.
                if (hasTab(tab)) {
                    viewController?.openTab(tab)
                }
                val detailsFragment =
                    BookDetailsFragment.createBookDetailsFragment(itemId)
                openFragmentInCurrentTab(detailsFragment)
            }.launchIn(Scopes.main)
    }

    /**
     * Both cases go only through the external opener. With no opener set, the call does nothing.
     */
    fun openBooksView(view: BooksView) {
        when (view) {
            is BooksView.Detail.PodcastEpisode ->
                externalFragmentOpener?.invoke(
                    BookDetailsFragment.createPodcastDetailsFragment(view.id)
                )

            is BooksView.PodcastSeries ->
                externalFragmentOpener?.invoke(
                    PodcastFragment.createPodcastFragment(null, view.id)
                )
        }
    }

    /**
     * With a source fragment and an external opener, fragments opened from inside the tabs stay in
     * the tab bar, and others go to the external opener. In every other case the tab bar is used.
     */
    internal fun openFragmentInCurrentTab(fragment: Fragment, source: Fragment? = null) {
        fun openWithTabBarController(fragment: Fragment) {
            viewController?.tabBarController?.openFragment(fragment)
        }

        if (source != null && externalFragmentOpener != null) {
            // Check if the source fragment is in tabs
            val tabBarController = viewController?.tabBarController

            if (tabBarController?.isFragmentInTabs(source) == true) {
                openWithTabBarController(fragment)
            } else {
                externalFragmentOpener?.invoke(fragment)
            }
        } else {
            openWithTabBarController(fragment)
        }
    }

    /**
     * Refreshes only the local reading list, with no network request.
     */
    fun refreshReadingList() {
        readingListController.refreshLocalReadingList()
    }

    /**
     * False when there is no view, so the host handles the back press.
     */
    fun handleBackPressed(): Boolean {
        return viewController?.handleBackPressed() == true
    }

    /**
     * Does nothing if the library has not been registered.
     */
    fun closeBooks() {
        Provider.bookLibrary.get()?.closeBooks()
    }

    /**
     * Created once, and only after the appconfig provides a composition prefix URL.
     * `configureContentProviders` needs it, so it runs first in `refreshContent`.
     */
    private fun configureCompositionProvider() {
        val prefixUrl = urlProvider.compositionPrefixUrl ?: return
        if (Provider.compositionProvider.isSet()) return

        Provider.compositionProvider.set(
            CompositionProvider(
                FileProvider.compositionDirectory(context, context.filesDir),
                prefixUrl,
                appdataNetworking,
                appdataNetworking,
                context.getSharedPreferences(
                    "booklibraryui_composition_etags",
                    Context.MODE_PRIVATE
                ),
                networkStateProvider,
                JsonSerialization.create {
                    // Recommendation request fields inside compositions are read with a custom
                    // serializer.
                    contextual(RecommendationsRequests::class, RecommendationsSerializer)
                }
            )
        )
    }

    /**
     * Waits for the library to load, then downloads compositions. Only AVAILABLE counts as ready;
     * any other result marks the content as failed through `checkAppContentState`.
     */
    private fun downloadAppContent() {
        Provider.bookLibrary.single.flatMap { it.libraryLoaded }
            .flatMap { appContentDownload.download() }
            .subscribeBy { availability ->
                Log.debug {
                    "app content feed download completed: $availability"
                }
                // New content first refreshes the local reading list and playlists, then notifies
                // category listeners, then reports ready.
                if (availability == AppContentDownload.CompositionAvailability.AVAILABLE) {
                    refreshReadingList()
                    Provider.playlistStore.get()?.value?.refresh()

                    appContentUpdatedPublisher.onNext(Unit)
                    checkAppContentState(ContentState.State.READY)
                } else {
                    checkAppContentState(ContentState.State.FAILED)
                }
                // Views are updated in both outcomes so a failure state is shown too.
                viewController?.updateViews()
            }
    }

    /**
     * Built once, and only after the composition provider and book prefix URL exist. On an early
     * download that lacks them, a later refresh retries.
     */
    private fun configureContentProviders() {
        if (Provider.bookMetadataProvider.isSet()) return
        val compositionProvider = Provider.compositionProvider.get() ?: return
        val prefixUrl = urlProvider.bookPrefixUrl ?: return
        val metadataProvider = BookMetadataProvider(
            prefixUrl,
            File(cacheDir, "metadata-2"),
            mainExecutor,
            backgroundExecutor,
            appdataNetworking,
            networkStateProvider
        )
        Provider.bookMetadataProvider.set(metadataProvider)
        val contentProvider = AppContentProvider(
            RemoteMetadataProvider(metadataProvider),
            compositionProvider,
            extraCompositions.contains("_music")
        )
        // The music composition is used only when the host asked for `"_music"`.
        contentProvider.updateMusicComposition()
        // Each batch of unavailable guids is purged from caches and the library for the
        // controller's lifetime.
        contentProvider.unavailableGuids
            .subscribeBy {
                Log.debug { "Got ${it.size} unavailable guids" }
                closeAndRemoveUnavailableBooks(it)
            }
            .disposeIn(libraryLifecycleDisposeBag)
        Provider.appContentProvider.set(contentProvider)
    }

    /**
     * `Single.zip` waits for all three providers. The resource flag decides whether downloads
     * outside the reading list appear in the downloaded tab.
     */
    private fun configureLibraryFilterController(
        context: Context,
        readingListController: ReadingListController,
        lastAccessedStore: LastAccessedStore,
    ) {
        Single.zip(
            Provider.readBooksListStore.single,
            Provider.appContentProvider.single,
            Provider.bookPositions.single
        ) { readingListStore, appContentProvider, bookPositions ->
            val showNonReadingListDownloadsInDownloaded = context.resources.getBoolean(
                R.bool.booklibraryui_show_non_reading_list_downloads_in_downloaded_tab
            )
            Provider.libraryFilterController.set(
                LibraryFilterController(
                    readingListController,
                    lastAccessedStore,
                    readingListStore.value,
                    showNonReadingListDownloadsInDownloaded,
                    appContentProvider,
                    bookPositions
                )
            )
        }
            .subscribeBy()
    }

    /**
     * Runs on every appconfig download but builds analytics only the first time. A later config
     * with a different analytics setup does not rebuild it.
     */
    private fun configureEventLogging(booksConfig: BooksConfig) {
        if (eventLogger.isSet()) return

        // HTTP event logging exists only when the config has an analytics section. The user agent
        // falls back to "unknown".
        val httpAnalytics = booksConfig.analyticsConfig?.let {
            HttpEventLogger(
                it,
                URLDownloadQueue(
                    "Event logger queue",
                    context,
                ),
                UserAgent.getUserAgent(context.applicationContext as Application) ?: "unknown",
                SharedStateStorage(),
                ExternalValueProviderImpl
            )
        }

        // Fans events out to the HTTP logger and the host's listener. With neither present, the
        // set is empty.
        val analytics = BooksMultiAnalytics(
            setOfNotNull(
                httpAnalytics,
                analyticsEventListener
                    ?.let { listener -> BooksAnalyticsEventForwarder(listener) }
            )
        )
        analytics.onCreate(context)
        eventLogger.set(Optional(analytics))

        // The "First launch" event goes only to the HTTP logger, and the flag is written even when
        // that logger is absent. So it fires at most once per install.
        if (!legacyPreferences.contains("First launch")) {
            httpAnalytics?.onEvent(Event.create("First launch"))
            legacyPreferences.edit().putBoolean("First launch", true).apply()
        }
        analytics.startSession()

        // Per-book and reader event logging starts once metadata, categories and the library are
        // all available.
        Singles.zipToTuple(
            Provider.bookMetadataProvider.single,
            Provider.bookLibraryCategories.single,
            Provider.bookLibrary.single
        ).subscribeBy { (metadataProvider, bookLibraryCategories, bookLibrary) ->
            val bookEventLogger = BookEventLogger(
                bookLibrary,
                analytics,
                metadataProvider,
                bookLibraryCategories
            )
            Provider.bookEventLogger.set(Optional(bookEventLogger))
            // The readers' events are logged too.
            val readerEventLogger = ReaderEventLogger(bookEventLogger)
            bookLibrary.addBooksAnalyticsListener(readerEventLogger)
            bookLibrary.addEpub3AnalyticsListener(readerEventLogger)
        }
    }

    /**
     * Needs the library, cover info, last-accessed store and book opening to be registered. It
     * returns silently if any is missing.
     */
    private fun configurePlaylists(booksConfig: BooksConfig) {
        val lib = Provider.bookLibrary.get() ?: return
        val cov = Provider.coverInfoProvider.get() ?: return
        val store = Provider.lastAccessedStore.get() ?: return
        val opn = Provider.bookOpening.get() ?: return

        // The first call creates the store, or an empty `Optional` when either URL is missing.
        // Later calls only update the prefix URL.
        if (!Provider.playlistStore.isSet()) {
            val prefixUrl = booksConfig.playlistsSyncUrl
            val trackMetadataUrl = booksConfig.trackMetadataUrl
            if (prefixUrl != null && trackMetadataUrl != null) {
                Provider.playlistStore.set(
                    Optional(
                        PlaylistStore(
                            PlaylistsNetworking(
                                prefixUrl,
                                appdataNetworking,
                                tokenProvider,
                                TokenRequestTrigger.PLAYLISTS,
                                appdataNetworking,
                                GsonProvider.defaultGson,
                                context.getSharedPreferences("richie-playlists", Context.MODE_PRIVATE)
                            ),
                            PlaylistsDiskStore(
                                FileProvider.playlistsDirectory(context, context.filesDir),
                                GsonProvider.defaultGson,
                                Schedulers.from(mainExecutor),
                                Schedulers.from(backgroundExecutor)
                            ),
                            PlaylistsAudiobooksGateway(
                                lib.audiobookLibrary,
                                TrackMetadataNetworking(
                                    trackMetadataUrl,
                                    appdataNetworking,
                                    appdataNetworking,
                                    tokenProvider,
                                    TokenRequestTrigger.PLAYLISTS,
                                    GsonProvider.defaultGson
                                ),
                                cov,
                                store,
                                opn.value,
                                networkStateProvider
                            )
                        ).also { it.load() }
                    )
                )
            } else {
                // Setting an empty value lets consumers such as `ItemProvider` proceed without
                // playlists.
                Provider.playlistStore.set(Optional(null))
            }
        } else {
            // Once a store exists, a new sync URL is applied in place. A missing track metadata
            // URL is not checked again.
            booksConfig.playlistsSyncUrl?.let { url ->
                Provider.playlistStore.get { provider ->
                    provider.value?.updatePrefixUrl(url)
                }
            }
        }
    }

    /**
     * Configured once per process. Without a podcast prefix URL an empty value is published so
     * waiters are not left hanging.
     */
    private fun configurePodcastProvider() {
        if (Provider.podcastProvider.isSet()) return

        val podcastPrefixUrl = urlProvider.podcastPrefixUrl
        if (podcastPrefixUrl != null) {
            val metadataCacheDir = File(cacheDir, "podcasts-metadata")
            Provider.podcastProvider.set(
                Optional(
                    PodcastProvider(
                        metadataCacheDir,
                        podcastPrefixUrl,
                        urlProvider.podcastQueryUrl,
                        appdataNetworking,
                        appdataNetworking,
                        context.getSharedPreferences("podcast_etags", Context.MODE_PRIVATE),
                        networkStateProvider,
                        JsonSerialization.default,
                        mainExecutor,
                    )
                )
            )
        } else {
            Provider.podcastProvider.set(Optional.empty())
        }
    }

    /**
     * A missing sync URL publishes an empty service. An existing service gets the new URL;
     * otherwise a new service is built and started.
     */
    private fun configurePositionSync(booksConfig: BooksConfig) {
        val prefixUrl = booksConfig.readingPositionSyncUrl
        if (prefixUrl == null) {
            Provider.positionSyncService.set(Optional(null))

            Provider.positionSyncService.get {
                it.value?.onDestroy()
            }
            return
        }

        // An existing service keeps its state and only changes its base URL through `updateUrl`.
        if (Provider.positionSyncService.isSet()) {
            Provider.positionSyncService.get {
                it.value?.updateUrl?.invoke(prefixUrl)
            }
            return
        }

        val lib = Provider.bookLibrary.get() ?: return

        // Date fields are read with several formats, from millisecond Z timestamps to the reading
        // list fallback format.
        val gson = GsonProvider.defaultGson
            .newBuilder()
            .registerTypeAdapter(
                Date::class.java,
                DateParser(
                    listOf(
                        DateFormatFactory.millisecondsWithZDateFormat(),
                        DateFormatFactory.booksJsonDateFormat(),
                        DateFormatFactory.readingListDateFormat(),
                        DateFormatFactory.readingListFallbackDateFormat()
                    )
                )
            )
            .registerTypeAdapter(MediaType::class.java, MediaTypeSerialization())
            .create()

        val client = PositionSyncNetworking(
            prefixUrl, appdataNetworking, appdataNetworking, gson, tokenProvider
        )
        // Commands are reduced with a delay side effect and local files for keys and server
        // positions. Network calls are dispatched on the UI executor.
        val reducerContext = PositionSyncReducerContext(
            sideEffects = PositionSyncDelay(),
            store = PositionSyncLocalStore(
                backgroundExecutor = ExecutorPool.fsExecutor,
                keysFile = FileProvider.readingPositionStateFile(
                    context, context.filesDir
                ),
                contentPositionsFile = FileProvider.readingPositionServerStateFile(
                    context, context.filesDir
                ),
                gson,
                mainExecutor = ExecutorPool.uiExecutor
            ),
            networkExecutor = ExecutorPool.uiExecutor,
            network = client
        )

        // State changes run through a reducer on the main looper, starting from an empty
        // `PositionSyncState`.
        val store = ReducerStore<PositionSyncState, PositionSyncCommand>(
            PositionSyncState(),
            Reducer { state, command -> reducerContext.reduce(state, command) },
            Looper.getMainLooper()
        )

        // The bridge turns library position events into sync commands. The library reads synced
        // reading and audio positions through the two objects set below.
        val eventBridge = PositionEventBridge(lib)
        // The URL callback points the networking client at a new base URL, which the `isSet()`
        // branch above uses.
        val syncService =
            PositionSyncService(eventBridge, store) { u -> client.setBaseURL(u) }
        lib.syncedReadingPositionProvider =
            SyncedReadingPositionProvider(syncService)
        lib.syncedAudioPositionController =
            ListeningPositionController(lib)

        Provider.positionSyncService.set(Optional(syncService))

        // Started only after it is published and attached to the library.
        syncService.start()
    }

    /**
     * Waits for the library, then publishes a `RatingsProvider`, or empty when there is no prefix
     * URL. A later config that adds a URL does not create one.
     */
    private fun configureRatingsProvider(appconfig: BooksConfig) {
        val prefixUrl = appconfig.ratingsPrefixUrl
        val provider = Provider.ratingsProvider
        if (!provider.isSet()) {
            Provider.bookLibrary.single.subscribeBy { lib ->
                provider.set(
                    Optional(
                        if (prefixUrl != null)
                            RatingsProvider(
                                context,
                                appdataNetworking,
                                appdataNetworking,
                                legacyPreferences,
                                tokenProvider,
                                GsonProvider.defaultGson,
                                backgroundExecutor,
                                mainExecutor,
                                lib
                            )
                        else
                            null
                    )
                )
            }
        }
        // An existing provider gets the latest prefix URL. This runs after the asynchronous
        // creation is scheduled, so on first setup it takes effect once the provider is set.
        prefixUrl?.let { provider.get { it.value?.prefixUrl = prefixUrl } }
    }

    /**
     * Fonts always have a provider, the host's or `DefaultFontProvider`. Colors keep the resource
     * defaults unless the host supplies an override.
     */
    private fun configureResourceProviders(
        context: Context,
        fonts: DataBindingValueProvider.Fonts?,
        colors: DataBindingValueProvider.Colors?
    ) {
        Provider.fontProvider.also {
            it.initializeDefaultFontProvider(context)
            it.setProvider(fonts ?: DefaultFontProvider(context))
            it.notifyChange()
        }

        Provider.colorProvider.also {
            it.initializeDefaultColorProvider(context.resources)
            if (colors != null) {
                it.setProvider(colors)
            }
            it.notifyChange()
        }

        Provider.colorStateListProvider.notifyChange()
        Provider.drawableProvider.also {
            it.configure(context.resources)
            it.notifyChange()
        }
    }

    /**
     * After each network update of the reading list, metadata for its ids is refetched from the
     * network. Only a debug log follows.
     */
    private fun configureReadingListContentsValidation(service: ReadingListSyncService) {
        service.didPerformNetworkUpdate
            .flatMap { idList ->
                Provider.appContentProvider.single.flatMap { contentProvider ->
                    contentProvider.itemMetadata(
                        idList,
                        SourcePreference.NETWORK
                    )
                }.toObservable()
            }
            .subscribeBy {
                Log.debug { "Reading list validation performed" }
            }
            .disposeIn(libraryLifecycleDisposeBag)
    }

    /**
     * Attached once. A sync URL gives a networked service backed by item and event files; without
     * one, the list lives only in `readingListHost`.
     */
    private fun configureReadingListSync(booksConfig: BooksConfig) {
        if (readingListController.hasReadingListStore) return

        val url = booksConfig.readingListSyncUrl
        if (url != null) {
            val client = ReadingListSyncNetworking(
                url,
                appdataNetworking,
                tokenProvider,
                TokenRequestTrigger.READING_LIST_SYNC,
                appdataNetworking,
                GsonProvider.defaultGson
            )
            val store = ReadingListSyncServerDiskStore(
                FileProvider.readingListItemsFile(context, context.filesDir),
                GsonProvider.defaultGson,
                backgroundExecutor,
                mainExecutor
            )
            val eventStore = ReadingListEventStore(
                FileProvider.readingListEventsFile(context, context.filesDir),
                GsonProvider.defaultGson,
                backgroundExecutor,
                mainExecutor
            )
            val service = ReadingListSyncService(client, store, eventStore, readingListHost)
            configureReadingListContentsValidation(service)
            readingListController.setReadingListStore(service)
        } else {
            readingListController.setReadingListStore(ReadingListHostStore(readingListHost))
        }
    }

    /**
     * Built once. When a sync URL exists, a store with its own files and token trigger is created
     * and fed by book completion events.
     */
    private fun configureReadBooksListSync(booksConfig: BooksConfig) {
        if (Provider.readBooksListStore.isSet()) return

        val urlString = booksConfig.readBooksListSyncUrl
        if (urlString != null) {
            val client = ReadingListSyncNetworking(
                urlString,
                appdataNetworking,
                tokenProvider,
                TokenRequestTrigger.READ_BOOKS_LIST_SYNC,
                appdataNetworking,
                GsonProvider.defaultGson
            )

            val store = ReadingListSyncServerDiskStore(
                FileProvider.readBooksListItemsFile(context, context.filesDir),
                GsonProvider.defaultGson,
                backgroundExecutor,
                mainExecutor
            )
            val eventStore = ReadingListEventStore(
                FileProvider.readBooksListEventsFile(context, context.filesDir),
                GsonProvider.defaultGson,
                backgroundExecutor,
                mainExecutor
            )
            val readingListSync = ReadBooksListStore(client, store, eventStore)
            val lib = Provider.bookLibrary.get()
            // Editions completions count as finished books only when an Editions logger was
            // registered in `init`.
            val editionsCompleted = Provider.editionsEventLogger.get()?.didCompleteEdition
            val listener = BookCompletionListener(readingListSync, editionsCompleted)

            // Completion is detected from audiobook, reader analytics and EPUB 3 analytics events.
            // With no library registered, none are hooked.
            lib?.addAudiobookPlayerEventListener(listener)
            lib?.addBooksAnalyticsListener(listener)
            lib?.addEpub3AnalyticsListener(listener)

            // Every change to the read-books list makes the library notify its listeners.
            readingListSync.didChange
                .subscribeBy {
                    Provider.bookLibrary.single
                        .subscribeBy { it.notifyListenersOnLibraryUpdated() }
                        .disposeIn(libraryLifecycleDisposeBag)
                }
                .disposeIn(libraryLifecycleDisposeBag)

            // The first change emission is skipped; only later changes ask about a review prompt.
            readingListSync.didChange
                .skip(1)
                .subscribeBy { checkForReviewPrompt() }
                .disposeIn(libraryLifecycleDisposeBag)

            Provider.readBooksListStore.set(Optional(readingListSync))
        } else {
            // An empty value lets `LibraryFilterController` and user-state resets continue without
            // a read-books list.
            Provider.readBooksListStore.set(Optional(null))
        }
    }

    /**
     * Customer recommendations use multi requests and product recommendations use single requests.
     * Either URL alone is enough to build the fetch and the related-items processor.
     */
    private fun configureRecommendations(booksConfig: BooksConfig) {
        fun configureRecommendationsNetworking(
            url: URL,
            multi: Boolean,
        ): RecommendationsNetworking =
            RecommendationsNetworking(
                url,
                multi,
                appdataNetworking,
                appdataNetworking,
                tokenProvider,
                GsonProvider.defaultGson,
            )

        val customerRec = booksConfig.customerRecommendationUrl?.let {
            configureRecommendationsNetworking(it, multi = true)
        }
        val productRec = booksConfig.productRecommendationUrl?.let {
            configureRecommendationsNetworking(it, multi = false)
        }
        if (listOf(customerRec, productRec).any { it != null }) {
            // A non-null value is enough to warrant configuring recommendations
            Provider.appContentProvider.single.subscribeBy { contentProvider ->
                val recommendations = RecommendationsProvider(customerRec, productRec)
                val fetch = CompositionRecommendationsFetch(recommendations)
                val cacheDirectory = File(cacheDir, "related-recommendations")
                // Related items are cached under `related-recommendations` and resolved through
                // the content provider.
                val processor = RelatedItemsProcessor(
                    fetch,
                    contentProvider,
                    cacheDirectory,
                    mainExecutor,
                    backgroundExecutor,
                )

                Provider.recommendationsFetch.set(Optional(fetch))
                Provider.relatedItemsProcessor.set(Optional(processor))
            }
        } else {
            // Without URLs, empty values are published so related items and the purge in
            // `closeAndRemoveUnavailableBooks` skip recommendations.
            Provider.recommendationsFetch.set(Optional(null))
            Provider.relatedItemsProcessor.set(Optional(null))
        }
    }

    /**
     * A missing prompt config clears the prompt, and the first config creates it with its own
     * preferences. Later configs update the existing prompt so its stored counters survive.
     */
    private fun configureReviewPrompt(context: Context, appconfig: BookLibraryAppconfig?) {
        val reviewPrompt = appconfig?.reviewPrompt
        if (reviewPrompt == null) {
            Provider.reviewPrompt.update(Optional(null))
        } else if (Provider.reviewPrompt.value?.value == null) {
            Provider.reviewPrompt.update(
                Optional(
                    ReviewPrompt(
                        reviewPrompt,
                        context.getSharedPreferences("review_prompt", Context.MODE_PRIVATE)
                    )
                )
            )
        } else {
            Provider.reviewPrompt.value?.value?.setReviewPromptConfig(reviewPrompt)
        }
    }

    /**
     * A missing search config leaves any existing provider as it is. The first config creates the
     * provider, and later ones update it.
     */
    private fun configureSearch(searchConfig: SearchConfig?) {
        if (searchConfig == null) return

        if (!Provider.searchResultsProvider.isSet()) {
            val searchResultsProvider = SearchResultsProvider(
                searchConfig,
                appdataNetworking,
                JsonSerialization.create {
                    contextual(RecommendationsRequests::class, RecommendationsSerializer)
                }
            )
            Provider.searchResultsProvider.set(searchResultsProvider)
        } else {
            Provider.searchResultsProvider.get()?.updateConfig(searchConfig)
        }
    }

    /**
     * Ignored until the first appconfig download has called back. After that it resumes monitoring
     * and the analytics session, refreshes content including Editions, and checks the review
     * prompt.
     */
    private fun onAppToForeground() {
        if (!initialContentFetchCompleted) {
            return
        }

        Log.debug { "Entered foreground" }
        networkStateProvider.setMonitoringEnabled(true)

        Provider.eventLogger.get { eventLogger -> eventLogger.value?.resumeSession() }

        refreshContent(true)
        checkForReviewPrompt()
    }

    /**
     * Stops network monitoring, uploads pending positions and ends the analytics session. Each
     * step is skipped when its service is missing.
     */
    private fun onAppToBackground() {
        Log.debug { "Entered background" }
        networkStateProvider.setMonitoringEnabled(false)

        Provider.positionSyncService.get()?.value?.uploadPositions()
        Provider.eventLogger.get { eventLogger -> eventLogger.value?.endSession() }
    }

    /**
     * User lists and positions refresh first. Editions refresh only when asked, and the appconfig
     * download then drives configuration and the content download.
     */
    private fun refreshContent(refreshEditions: Boolean = false) {
        readingListController.refreshRemoteReadingList()
        Provider.readBooksListStore.get()?.value?.refresh()
        Provider.positionSyncService.get()?.value?.refresh()

        if (refreshEditions) {
            Provider.bookLibrary.get()?.refreshEditionsFeed()
        }

        // The callback runs for every result. Configuration uses whatever appconfig is stored, so
        // a failed or unchanged download still proceeds with the cached config.
        appconfigDownload.download {
            Log.debug { "appconfig downloaded: $it" }
            initialContentFetchCompleted = true
            appconfigStore.appconfig?.let { appconfig ->
                if (it == EtagDownload.Result.SUCCESS) {
                    contentState.onContentWaitingForUpdate()
                }

                // Order matters here: the composition provider must exist before content
                // providers, and these must exist before `downloadAppContent` and the filter
                // controller can finish.
                configureEventLogging(appconfig)
                configureRatingsProvider(appconfig)
                configureReadingListSync(appconfig)
                configurePositionSync(appconfig)
                configureReadBooksListSync(appconfig)
                configureRecommendations(appconfig)
                configurePlaylists(appconfig)

                configureCompositionProvider()
                configureContentProviders()

                configurePodcastProvider()

                appconfigStore.appconfigJsonString?.let { json ->
                    updateBookLibraryAppconfig(json)
                    appconfigDataCallback?.invoke(json)
                }
                downloadAppContent()
            } ?: run {
                checkAppContentState(ContentState.State.FAILED)
            }
        }
    }

    /**
     * Parses the raw JSON into the library's own config. A parse failure is logged and treated as
     * no config, which clears the review prompt.
     */
    private fun updateBookLibraryAppconfig(appconfig: String) {
        val gson = GsonProvider.defaultGson
        val bookLibraryAppconfig = try {
            gson.fromJson(appconfig, BookLibraryAppconfig::class.java)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }

        val oldConfig = Provider.bookLibraryAppconfig.value?.value
        val newConfig = Optional(bookLibraryAppconfig)

        // Review prompt and search are reconfigured only when the parsed config differs from the
        // published one.
        if (oldConfig != newConfig.value) {
            Provider.bookLibraryAppconfig.update(newConfig)

            configureReviewPrompt(context, bookLibraryAppconfig)
            configureSearch(bookLibraryAppconfig?.searchConfig)
        }
    }

    /**
     * Swaps the provider inside the wrapper that all clients share.
     */
    fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider.setTokenProvider(tokenProvider)
    }

    fun setAnalyticsExtraAttributes(values: Map<String, Any>?) {
        // Throws `IllegalStateException` when the library is not registered. The Editions logger
        // gets the same attributes when it is present.
        val bookLibrary = Provider.bookLibrary.get() ?: error("Book library has not been initialized")
        bookLibrary.analyticsExtraAttributes = values
        Provider.editionsEventLogger.get { eventLogger ->
            eventLogger.extraAttributes = values
        }
    }

    fun updateActionBars() {
        // Emits from a main-scope coroutine because the shared flow's emit suspends while
        // collectors are busy.
        launchWithOuterScope(Scopes.main) {
            actionBarUpdatedPublisher.emit(Unit)
        }
    }
}
