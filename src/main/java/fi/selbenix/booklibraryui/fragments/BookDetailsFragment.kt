/*
 * Shows the details screen for a book, an album or playlist track, or a podcast episode,
 * identified by the values the companion factories put in the fragment arguments. Metadata loading
 * starts in onCreate: book items go through fetchBookMetadata (disk result, then network result)
 * and podcasts through fetchPodcastMetadata, and each result is stored in metadata before
 * updateAllViews redraws the whole screen. Every metadata change unregisters and re-registers the
 * position listener and the loading-event collection, and each loading event ends in
 * updateDynamicViews, which refreshes only the download-related buttons. Subscriptions that
 * outlive a view go into disposeBag; view-bound ones go into viewDisposeBag, which is cleared per
 * view and disposed with the fragment.
 */
package fi.selbenix.booklibraryui.fragments

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookProgressOverlay
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.RelatedItemsHelper
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.binding.DrawableProvider
import fi.selbenix.booklibraryui.bookscommon.UiUtils
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.DetailSongListController
import fi.selbenix.booklibraryui.controllers.PositionUpdate
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBinding
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.feed.Podcast
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.fragments.details.DetailListMode
import fi.selbenix.booklibraryui.fragments.details.DownloadProgressTracker
import fi.selbenix.booklibraryui.fragments.details.configureBookActionsButton
import fi.selbenix.booklibraryui.fragments.details.detailViewStrings
import fi.selbenix.booklibraryui.fragments.details.isBookTypeAvailable
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.fragments.details.populateDetails
import fi.selbenix.booklibraryui.fragments.details.updateRateButton
import fi.selbenix.booklibraryui.fragments.details.updateReviewCount
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.imageloading.CoverInfo
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.audioLibraryEntry
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.isAnyCompleted
import fi.selbenix.booklibraryui.library.libraryEntries
import fi.selbenix.booklibraryui.library.rating
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.library.textLibraryEntry
import fi.selbenix.booklibraryui.library.upcomingPublicationDate
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.ResultSource
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.ratings.RateViewPresenter
import fi.selbenix.booklibraryui.readinglist.ReadingListViewController
import fi.selbenix.booklibraryui.updateViewsWithViewState
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.SingleSubject
import java.net.URL
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Build instances through the companion factories: the view mode, media kind and identifiers are
 * read only from the arguments Bundle, and nothing else tells the fragment what to show.
 */
class BookDetailsFragment : ActionBarUpdatingFragment() {
    /**
     * The Provider handles below are read in three ways: .single waits for the value, .get { }
     * runs a callback with it, and .get() returns what is there now or null.
     */
    private val metadataProvider = Provider.bookMetadataProvider
    private val bookPositions = Provider.bookPositions
    private val bookEventLogger =
        Provider.bookEventLogger
    private val ratingsProvider = Provider.ratingsProvider
    private val positionSyncService = Provider.positionSyncService
    private val readBooksListStore = Provider.readBooksListStore
    private val relatedItemsHelper: RelatedItemsHelper = RelatedItemsHelper()
    /**
     * Holds subscriptions that must live as long as the fragment, such as the metadata fetches and
     * the unavailable-content watch. It is disposed only in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Holds subscriptions that use the current view. onDestroyView clears it so the next view can
     * reuse it, and onDestroy disposes it for good.
     */
    private val viewDisposeBag = CompositeDisposable()
    /**
     * Collection of the loading controller's events for the current metadata. It is replaced on
     * every re-registration and cancelled (then nulled) in unregisterListenersRequiringMetadata.
     */
    private var loadingEventsJob: Job? = null
    private val songListController: DetailSongListController = DetailSongListController()
    private val downloadProgressTracker: DownloadProgressTracker =
        DownloadProgressTracker()

    private val coverInfoProvider = Provider.coverInfoProvider
    /**
     * Non-null only between onCreateView and onDestroyView. Every method that touches views reads
     * it into a local and returns early when it is null, so late async callbacks do nothing after
     * the view is gone.
     */
    private var binding: BooklibraryuiFragmentBookDetailsBinding? = null
    /**
     * Null until the first fetch result arrives. Each new value must be followed by an
     * unregister/register pair so the position and loading listeners follow the item's current
     * guids.
     */
    private var metadata: Metadata? = null
    /**
     * Set only when continuous podcast playback is enabled. While it is non-null, playback and
     * pending-open handling use a PodcastSeriesMetadata built from the whole series instead of the
     * single episode.
     */
    private var podcastSeries: Podcast? = null
    private var rateViewPresenter: RateViewPresenter? = null
    /**
     * Non-null only while the actions menu is open. onDidCloseDialog clears it, and
     * updateDynamicViews sends fresh state to it while it is set.
     */
    private var bookActionsMenuController: BookActionsMenuController? = null
    private var viewClosed: Boolean = false
    override var actionBarId: Int? = null
        private set
    override var actionBarTitle: String? = null
        private set
    /**
     * URL of the blurred background that is already loaded, so repeated redraws do not reload it.
     * onDestroyView resets it so a recreated view loads the image again.
     */
    private var loadedBackgroundCoverUrl: URL? = null
    private val bookLibrary = Provider.bookLibrary
    private val appContentProvider = Provider.appContentProvider
    private val podcastProvider =
        Provider.podcastProvider
    private val bookLibraryController =
        Provider.bookLibraryController
    private val tokenProvider = Provider.tokenProvider
    private var bookActionsButton: View? = null
    /**
     * Created in onCreateView only when the progress-overlay resource flag is on. While it is
     * null, position updates are read but nothing is drawn.
     */
    private var progressOverlay: BookProgressOverlay? = null
    /**
     * Created at most once per view by configureReadingList and dropped in onDestroyView, since it
     * holds views of the old binding.
     */
    private var readingListController: ReadingListViewController? = null

    /**
     * Stored in the arguments as an ordinal, so reordering the entries changes how existing
     * arguments are read. BOOK shows the whole item with songs and a reading-list button, and
     * TRACK shows one track with an add-to-playlist button.
     */
    enum class ViewMode {
        BOOK,
        TRACK
    }

    /**
     * Turns clicks in the book actions menu into BookLoadingController calls for the audio or text
     * part of the current item.
     */
    private val bookActionsListener: BookActionsMenuController.Listener =
        object : BookActionsMenuController.Listener {
            override fun onDidClickItem(
                type: BookType,
                action: BookActionsMenuController.Action
            ) {
                // A click that arrives before metadata is loaded, or while no loading controller
                // exists, is ignored.
                val metadata = this@BookDetailsFragment.metadata ?: return
                val bookLoadingController = getBookLoadingController() ?: return

                when (type) {
                    is BookType.Audio -> {
                        when (action) {
                            // DOWNLOAD goes through loadAudiobookIfAvailable, which does nothing
                            // when the metadata has no audio.
                            BookActionsMenuController.Action.DOWNLOAD -> loadAudiobookIfAvailable(
                                metadata
                            )

                            BookActionsMenuController.Action.DELETE -> bookLoadingController.deleteLibraryEntry(
                                metadata,
                                BookType.Audio
                            )

                            else ->
                                Log.warn { "Invalid action: $action" }
                        }
                    }

                    is BookType.Text -> {
                        when (action) {
                            BookActionsMenuController.Action.DOWNLOAD -> loadTextIfAvailable(
                                metadata
                            )

                            // Text entries are deleted by their concrete text type. If
                            // metadata.textType is null, error() throws an IllegalStateException
                            // instead of deleting.
                            BookActionsMenuController.Action.DELETE ->
                                bookLoadingController.deleteLibraryEntry(
                                    metadata,
                                    metadata.textType ?: error("no text type")
                                )

                            else ->
                                Log.warn { "Invalid action: $action" }
                        }
                    }
                }
            }

            override fun onDidClickMarkAsRead(
                action: BookActionsMenuController.Action
            ) {
                val metadata = this@BookDetailsFragment.metadata ?: return
                // Only the two mark actions map to a completion flag. Any other action returns
                // before the store is touched.
                val isCompleted = when (action) {
                    BookActionsMenuController.Action.MARK_AS_READ -> true
                    BookActionsMenuController.Action.MARK_AS_UNREAD -> false
                    else -> return
                }

                // The flag is written for every guid of the item, so a title with separate text
                // and audio guids is marked on both. Nothing is stored when the store holds no
                // value.
                readBooksListStore.get { optional ->
                    optional.value?.setCompleted(metadata.guids(), isCompleted)
                }
            }

            override fun onDidCloseDialog() {
                bookActionsMenuController = null
            }
        }

    // Refreshes the progress overlay whenever any reading or listening position changes
    private val bookPositionListener =
        PositionUpdate(true) { _, _, _, _ ->
            val binding = binding ?: return@PositionUpdate
            val metadata = metadata ?: return@PositionUpdate

            // Combines the completed flag with the position triple for all of the item's guids.
            // Text-based markers and EPUB3 locators are looked up by textGuid and audio positions
            // by audioGuid, so a guid the item lacks gives a null entry.
            Single.zip(
                readBooksListStore.single.map { it.value.isAnyCompleted(metadata.guids()) },
                bookPositions.single.flatMap { it.positions(metadata.guids().toList()) },
                { isCompleted, positions ->
                    Tuple4(isCompleted, positions.first, positions.second, positions.third)
                }
            ).subscribeBy { (isCompleted, positionMarkers, audioPositions, epub3Locators) ->
                val progressOverlay = progressOverlay ?: return@subscribeBy
                // The last argument is true only for music items; a null metadata at that moment
                // counts as not music.
                progressOverlay.update(
                    binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiProgressOverlay.root,
                    binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiProgressOverlay.booklibraryuiProgressOverlayText,
                    positionMarkers[metadata.textGuid],
                    audioPositions[metadata.audioGuid],
                    epub3Locators[metadata.textGuid],
                    isCompleted,
                    this.metadata?.isMusic == true
                )
            }
        }

    /**
     * Called from onViewCreated and whenever the library instance changes. The listeners are
     * re-registered against the new library's state. Removing songListController before adding it
     * keeps it registered once, however often this runs, and the final redraw uses whatever
     * metadata is already known.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        unregisterListenersRequiringMetadata()
        registerListenersRequiringMetadata()

        bookLibrary.removeAudiobookPlayerEventListener(songListController)
        bookLibrary.addAudiobookPlayerEventListener(songListController)

        updateAllViews(metadata)
    }

    /**
     * The metadata load starts here, before any view exists. Results that arrive early only set
     * metadata and viewState, and the screen is drawn later from onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadMetadataWithAnalyticsCallback()
        // Each emission of unavailable guids is checked against this item, for the whole fragment
        // lifetime, since the subscription goes into disposeBag.
        appContentProvider.single.toObservable()
            .flatMap { it.unavailableGuids }
            .subscribeBy {
                closeViewIfNeeded(appContentUnavailableGuids = it)
            }.disposeIn(disposeBag)
        getBookLoadingController()?.clearPromptState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is stored before the title view and overlay are set up, so later helpers can
        // find it.
        val binding = BooklibraryuiFragmentBookDetailsBinding.inflate(inflater, container, false)
        this.binding = binding
        inflateTitleAuthorView(inflater, binding.booklibraryuiDetailCoverHeaderContainer)
        binding.booklibraryuiDetailCoverHeaderContainer
            .booklibraryuiSecondaryGradient
            .isGone = !showSecondaryGradient

        if (progressOverlayEnabled) {
            // A new overlay is created for each view, but only when the resource flag enables it.
            progressOverlay = BookProgressOverlay()
        }

        return binding.root
    }

    override fun onDestroy() {
        // Teardown order: the song listener is removed from the library, then the loading job and
        // position registrations are dropped, and only then are both disposable bags disposed.
        viewClosed = true
        bookLibrary.get()?.removeAudiobookPlayerEventListener(songListController)
        unregisterListenersRequiringMetadata()
        disposeBag.dispose()
        viewDisposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Nulled first, so any callback that fires during the rest of teardown finds no binding
        // and returns early.
        binding = null
        relatedItemsHelper.onDestroyView()
        readingListController = null
        loadedBackgroundCoverUrl = null
        // clear disposes the subscriptions made for this view, but keeps the bag usable for the
        // next view's subscriptions.
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Every guid of the item gets a fresh position request when the screen returns to the
        // foreground. Before metadata loads, nothing is requested.
        metadata?.guids()?.let { guids ->
            guids.forEach { guid ->
                bookPositions.get { it.requestUpdate(guid) }
            }
        }

        // Local positions are uploaded on each resume, whether or not metadata has loaded.
        positionSyncService.get {
            it.value?.uploadPositions()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The scroll view constraints are set before content is drawn so the layout starts in its
        // final place.
        binding?.let { updateTopBar(it) }
        // setViewState only stores calls made before the view existed, so the stored state,
        // initially LOADING, is applied here.
        setViewState(viewState)

        // If the library is already available, this registers the listeners and draws everything
        // from metadata loaded during onCreate.
        bookLibrary.get()?.let { onBookLibraryUpdated(it) }

        binding?.booklibraryuiBookDetailLoadingError?.run {
            // Retry runs the full load again, so a successful retry also reconfigures the rating
            // presenter and logs the open event again.
            booklibraryuiLoadingErrorOverlayRetryButton.setOnClickListener {
                loadMetadataWithAnalyticsCallback()
            }
        }

        // The actions button and the action bar's BookActions button open the same menu.
        bookActionsButton = view.configureBookActionsButton(viewMode) {
            openBookActionsMenu()
        }

        actionBarProvider.toObservable()
            .flatMap { it.onButtonClicked }
            .subscribeBy {
                if (it == ActionBarProvider.ButtonClick.BookActions) {
                    openBookActionsMenu()
                }
            }
            .disposeIn(viewDisposeBag)

        // All of these are bound to the view and cleared with it. A color change redraws the whole
        // screen with the current metadata.
        viewDisposeBag.addAll(
            relatedItemsHelper.bookSelected.subscribe { openDetailFragment(it) },
            songListController.didClickCover.subscribe { openAudiobook(it) },
            songListController.didClickItem.subscribe { showDetailsForTrack(it) },
            ColorProvider.colorsUpdated.subscribeBy {
                updateAllViews(metadata = metadata)
            }
        )
    }

    /**
     * Does nothing unless this item's guid is in the unavailable set. Otherwise it pops the back
     * stack so the user leaves a screen for content that can no longer be shown.
     */
    private fun closeViewIfNeeded(appContentUnavailableGuids: Collection<Guid>) {
        if (!appContentUnavailableGuids.contains(itemGuid)) return
        Log.debug { "Book is no longer available, closing view if possible" }
        // Any Throwable from popping the back stack is logged, so a failure leaves the view open
        // instead of crashing.
        try {
            CompatUtils.getCompatFragmentManager(this)?.popBackStack()
        } catch (e: Throwable) {
            Log.warn(e)
        }
    }

    /**
     * Used in TRACK mode instead of the reading list. The reading-list button is reset to
     * unselected and relabelled, and a click opens AddToPlaylistFragment for the album and track.
     * The click does nothing when either guid is missing from the arguments.
     */
    private fun configureAddToPlaylist(binding: BooklibraryuiFragmentBookDetailsBinding) {
        binding.booklibraryuiDetailCoverHeaderContainer
            .booklibraryuiDetailSecondaryReadingListButton.isSelected = false
        binding.booklibraryuiDetailCoverHeaderContainer
            .booklibraryuiDetailSecondaryReadingListButtonLabel.text =
            getString(R.string.booklibraryui_secondary_add_to_playlist)
        binding.booklibraryuiDetailCoverHeaderContainer
            .booklibraryuiDetailSecondaryReadingListButton.setOnClickListener {
                val albumGuid = itemGuid ?: return@setOnClickListener
                val trackGuid = trackGuid ?: return@setOnClickListener
                openFragmentInCurrentBookLibraryTab(
                    AddToPlaylistFragment.create(albumGuid, trackGuid)
                )
            }
    }

    /**
     * Waits for the ratings provider, event logger and token provider. The presenter is built only
     * when the ratings provider holds a value; until then the rate button's click handler returns
     * without doing anything.
     */
    private fun configureRateViewPresenter(metadata: Metadata) {
        Singles.zipToTuple(
            ratingsProvider.single,
            bookEventLogger.single,
            tokenProvider.single
        ).subscribeBy { (ratingsProvider, bookEventLogger, tokenProvider) ->
            ratingsProvider.value?.let {
                this.rateViewPresenter = RateViewPresenter(
                    it,
                    metadata,
                    bookEventLogger.value,
                    tokenProvider
                )
            }
        }
    }

    /**
     * Builds the reading-list controller once per view. If metadata, library or token provider is
     * missing it returns without creating one, so the next updateAllViews call tries again.
     */
    private fun configureReadingList(binding: BooklibraryuiFragmentBookDetailsBinding) {
        if (readingListController != null) return
        val metadata = metadata ?: return
        val bookLibrary = bookLibrary.get() ?: return
        val tokenProvider = tokenProvider.get() ?: return

        readingListController = ReadingListViewController(
            binding.booklibraryuiDetailCoverHeaderContainer
                .booklibraryuiDetailSecondaryReadingListButton,
            binding.booklibraryuiDetailCoverHeaderContainer
                .booklibraryuiDetailSecondaryReadingListButtonLabel,
            bookLibrary,
            metadata,
            tokenProvider
        )
    }

    /**
     * In TRACK mode, a playlist with a track guid shows that track's own cover; every other case
     * uses the item's cover. CoverInfo.empty stands in when no provider exists, and the size is
     * derived from coverImageWidth, which is 0 without a context.
     */
    private fun coverInfo(metadata: Metadata): Pair<CoverInfo, IntSize> {
        val coverInfo = if (viewMode == ViewMode.TRACK &&
            metadata.kind == MediaKind.PLAYLIST &&
            trackGuid != null
        ) {
            coverInfoProvider.get()
                ?.coverInfoForTrack(trackGuid!!)
        } else {
            coverInfoProvider.get()
                ?.coverInfoForMetadata(metadata)
        }
        return (coverInfo ?: CoverInfo.empty).let { coverInfo ->
            coverInfo to coverInfo.resizedDimensions(coverImageWidth)
        }
    }

    /**
     * Starts album playback at the clicked track. For example, a guid matching the third audio
     * item gives Position(2, 0L, 0.0), the start of that track. Non-BookMetadata items and guids
     * not found (indexOfFirst gives -1) are ignored.
     */
    private fun openAudiobook(guid: Guid) {
        val metadata = metadata as? BookMetadata ?: return
        val index = metadata.audioItems?.indexOfFirst { it.guid == guid }
        if (index == null || index < 0) return
        val position = Position(index, 0L, 0.0)
        getBookLoadingController()?.openAudiobook(
            metadata,
            activity,
            position
        )
    }

    private fun loadAudiobookIfAvailable(metadata: Metadata) {
        // Items without audio are skipped. Otherwise the buttons are refreshed right after the
        // load request so they show the new download state.
        if (!metadata.hasAudio) return
        getBookLoadingController()?.loadAudiobook(metadata)
        updateDynamicViews()
    }

    private fun loadTextIfAvailable(metadata: Metadata) {
        // The loader is picked by the concrete text variant. The bare BookType.Text and a null
        // type only log a warning, but the views are still refreshed.
        when (metadata.textType) {
            BookType.Text.Epub -> {
                getBookLoadingController()?.loadEpub(metadata)
            }

            BookType.Text.Edition -> {
                getBookLoadingController()?.loadEdition(metadata)
            }

            BookType.Text.Epub3 -> {
                getBookLoadingController()?.loadEpub3(metadata)
            }

            BookType.Text,
            null -> {
                Log.warn { "No valid text variant found" }
            }
        }

        updateDynamicViews()
    }

    /**
     * With a podcast series set, playback covers the whole series starting at this episode. A
     * saved position for the episode keeps its offsets but takes the episode's index in the
     * series; for example the fourth episode gets copy(3). Without a saved position it starts at
     * offset 0. Without a series, only the item itself is opened.
     */
    private fun openAudiobook(metadata: Metadata) {
        val podcastSeries = podcastSeries
        if (podcastSeries != null) {
            val seriesMetadata = PodcastSeriesMetadata(podcastSeries)
            // Runs in the view's lifecycle scope, so it needs a live view. The updateDynamicViews
            // call below runs immediately and does not wait for this coroutine.
            viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
                val bookLibrary = bookLibrary.valueOrNull() ?: return@launchWithOuterScope
                val index = seriesMetadata.episodes.indexOf(metadata)
                val position =
                    bookLibrary.audioPosition(metadata.guid)?.copy(index) ?: Position(
                        index,
                        0L,
                        0.0
                    )
                getBookLoadingController()?.openAudiobook(
                    seriesMetadata,
                    activity,
                    position
                )
            }
        } else {
            getBookLoadingController()?.openAudiobook(
                metadata,
                activity
            )
        }
        updateDynamicViews()
    }

    private fun openText(metadata: Metadata) {
        val entry = metadata.textLibraryEntry(bookLibrary.get().libraryEntries(metadata))
        // A downloaded EPUB wins over the metadata's own text type. For example, an item whose
        // textType is Epub3 but whose EPUB is already downloaded opens as Epub.
        val textType = if (metadata.hasEpub && entry?.epubState == BookLibraryEntry.State.DOWNLOADED) {
            BookType.Text.Epub
        } else {
            metadata.textType
        }

        when (textType) {
            BookType.Text.Epub -> {
                getBookLoadingController()?.openEpub(metadata, activity)
            }

            BookType.Text.Edition -> {
                getBookLoadingController()?.openEdition(metadata, activity)
            }

            BookType.Text.Epub3 -> {
                getBookLoadingController()?.openEpub3(metadata, activity)
            }

            BookType.Text,
            null -> {
                Log.warn { "No valid text variant found" }
            }
        }

        updateDynamicViews()
    }

    /**
     * Looked up on every call, so actions are skipped through the null-safe calls whenever the
     * controller is not yet available.
     */
    private fun getBookLoadingController(): BookLoadingController? {
        return Provider.bookLoadingController.get()
    }

    private fun getCoverImageLoading(): CoverImageLoading? {
        return Provider.coverImageLoading.get()
    }

    /**
     * Falls back to BOOK only when the fragment has no arguments. Otherwise the stored ordinal
     * picks the entry.
     */
    private val viewMode: ViewMode
        get() = arguments?.getInt(DetailViewModeKey)
            ?.let { ViewMode.entries[it] }
            ?: ViewMode.BOOK

    /**
     * Only the PODCAST value changes behaviour in loadMetadata, sending it down the
     * podcast-identifier path instead of the guid path.
     */
    private val mediaKind: MediaKind
        get() = arguments?.getInt(MediaKindKey)
            ?.let { MediaKind.entries[it] }
            ?: metadata?.kind
            ?: MediaKind.BOOK

    private val itemGuid: Guid?
        get() {
            val arguments = arguments ?: return null
            // From API 33 the typed getParcelable is used. Older versions read the value untyped
            // and cast it safely, so a value of the wrong type yields null. trackGuid and
            // podcastId below read their keys the same way.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable(ItemGuidKey, Guid::class.java)
            } else {
                arguments.getParcelable<Parcelable>(ItemGuidKey) as? Guid
            }
        }

    private val trackGuid: Guid?
        get() {
            val arguments = arguments ?: return null
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable(SecondaryGuidKey, Guid::class.java)
            } else {
                arguments.getParcelable<Parcelable>(SecondaryGuidKey) as? Guid
            }
        }

    private val podcastId: PodcastIdentifier?
        get() {
            val arguments = arguments ?: return null
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable(PodcastIdentifierKey, PodcastIdentifier::class.java)
            } else {
                arguments.getParcelable<Parcelable>(PodcastIdentifierKey) as? PodcastIdentifier
            }
        }

    /**
     * 0 while the fragment has no context; coverInfo then sizes the cover from a width of 0.
     */
    private val coverImageWidth: Int
        get() = context?.resources?.getDimensionPixelSize(R.dimen.booklibraryui_book_detail_cover_width)
            ?: 0

    /**
     * Decides in updateTopBar whether content scrolls under the action bar. It is false while
     * detached.
     */
    private val hasTransparentActionBar: Boolean
        get() = context?.resources?.getBoolean(
            R.bool.booklibraryui_book_detail_view_transparent_action_bar
        ) ?: false

    /**
     * Kept in a field so a state set before the view exists (LOADING at first) can be applied in
     * onViewCreated.
     */
    private var viewState: ViewState = ViewState.LOADING

    /**
     * The state is always stored, but the loading and error views are switched only while a
     * binding exists.
     */
    private fun setViewState(viewState: ViewState) {
        this.viewState = viewState
        val binding = binding ?: return

        updateViewsWithViewState(
            viewState,
            null,
            binding.booklibraryuiBookDetailLoading.root,
            binding.booklibraryuiBookDetailLoadingError.root
        )
    }

    private val downloadManagementOnlyViaBookActions: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_download_management_only_via_book_actions)
            ?: false

    private val showSecondaryGradient: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_show_secondary_gradient) ?: false

    private val showReviewCount: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_show_review_count_container) ?: false

    private val progressOverlayEnabled: Boolean
        get() = context?.resources?.getBoolean(R.bool.booklibraryui_progress_overlay_enabled) ?: false

    /**
     * The controller's UI configuration takes precedence, then the resource value, and true is
     * used when neither is available.
     */
    private val blurredBackgroundCoverEnabled: Boolean
        get() = bookLibraryController.get()?.uiConfiguration?.showBlurredDetailBackground
            ?: context?.resources?.getBoolean(R.bool.booklibraryui_blurred_background_cover_enabled) ?: true

    private val continuousPodcastPlaybackEnabled: Boolean
        get() =
            context?.resources?.getBoolean(R.bool.booklibraryui_enable_continuous_podcast_playback) ?: false

    /**
     * Subscribes to a stream of disk and network results for the guid. disposableRef lets the
     * callbacks dispose their own subscription, which does not exist yet when the lambdas are
     * created. The first non-null metadata completes metadataUpdatedSubject once; later results
     * only update the views.
     */
    private fun fetchBookMetadata(guid: Guid, metadataUpdatedSubject: SingleSubject<Metadata>) {
        val disposableRef = arrayOfNulls<Disposable>(1)
        metadataProvider.single.toObservable()
            .flatMap { provider ->
                provider.localAndRemoteMetadata(guid)
            }
            .doOnComplete {
                // Stop listening once the metadata stream has completed
                disposableRef[0]?.dispose()
            }
            .subscribeBy(
                onError = {
                    if (metadata == null) {
                        Log.error(it)
                        setViewState(ViewState.ERROR)
                    }
                },
                onNext = { result ->
                    result.metadata?.let {
                        // Stored before re-registering, so the listeners are bound to the new
                        // metadata's guids.
                        metadata = it
                        unregisterListenersRequiringMetadata()
                        registerListenersRequiringMetadata()

                        if (!metadataUpdatedSubject.hasValue()) {
                            metadataUpdatedSubject.onSuccess(it)
                        }
                    }
                    when (result.source) {
                        ResultSource.DISK -> {
                            Log.debug {
                                "Got local metadata: ${result.metadata?.guid}"
                            }
                            metadata?.let {
                                // A disk result draws at once without reloading related content.
                                updateAllViews(metadata = it)
                            }
                        }

                        // The network result is the last one handled. It redraws with
                        // reloadRelated, shows the error state only if still nothing is known, and
                        // then disposes the stream so later emissions are ignored. For example,
                        // disk gives A and network gives A again: A is drawn twice and the stream
                        // stops.
                        ResultSource.NETWORK -> {
                            if (result.metadata == null ||
                                result.metadata == metadata
                            ) {
                                Log.debug {
                                    "Could not get remote metadata or metadata not updated."
                                }
                                if (metadata == null) {
                                    setViewState(ViewState.ERROR)
                                }
                            } else {
                                Log.debug { "Got remote metadata: ${result.metadata?.guid}" }
                            }

                            metadata?.let {
                                updateAllViews(metadata = it, reloadRelated = true)
                            }

                            disposableRef[0]?.dispose()
                        }
                    }
                }
            )
            .also {
                disposableRef[0] = it
                // Also added to disposeBag, so destroying the fragment stops a fetch that has not
                // finished.
                disposeBag.add(it)
            }
    }

    /**
     * Every podcast emission is handled on the UI scheduler. The episode is looked up by RSS guid
     * or episode guid, and identifiers naming only a feed or a series find no episode, so they end
     * in the error state. Each emission replaces the metadata and redraws, but the subject
     * succeeds only once.
     */
    private fun fetchPodcastMetadata(
        podcastId: PodcastIdentifier,
        metadataUpdatedSubject: SingleSubject<Metadata>
    ) {
        podcastProvider.single.toObservable()
            .flatMap { provider ->
                provider.value?.podcast(podcastId) ?: throw Error("Podcast provider not set")
            }
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onError = {
                    if (metadata == null) {
                        Log.error(it)
                        setViewState(ViewState.ERROR)
                    }
                },
                onNext = { podcast ->
                    when (podcastId) {
                        is PodcastIdentifier.EpisodeRssId -> {
                            podcast.episodes
                                ?.find { it.rssGuid == podcastId.episodeRssId }
                        }

                        is PodcastIdentifier.SeriesAndEpisodeGuids -> {
                            podcast.episodes
                                ?.find { podcastEpisode ->
                                    podcastEpisode.guid == podcastId.episodeGuid
                                }
                        }

                        is PodcastIdentifier.FeedUrl,
                        is PodcastIdentifier.SeriesGuid -> {
                            null
                        }
                    }?.let { episode ->
                        metadata = episode
                        // The whole series is kept only when continuous playback is enabled;
                        // otherwise an earlier series is cleared.
                        podcastSeries =
                            if (continuousPodcastPlaybackEnabled) podcast else null
                        unregisterListenersRequiringMetadata()
                        registerListenersRequiringMetadata()

                        if (!metadataUpdatedSubject.hasValue()) {
                            metadataUpdatedSubject.onSuccess(episode)
                        }
                        updateAllViews(episode)
                    } ?: setViewState(ViewState.ERROR)
                }
            ).disposeIn(disposeBag)
    }

    /**
     * Returns a Single that succeeds with the first metadata found. A missing guid or podcast id
     * returns a failing Single without starting any fetch, while the state has already been set to
     * LOADING.
     */
    private fun loadMetadata(): Single<Metadata> {
        val metadataUpdatedSubject = SingleSubject.create<Metadata>()
        setViewState(ViewState.LOADING)

        if (mediaKind != MediaKind.PODCAST) {
            val guid: Guid = itemGuid ?: return Single.error(Exception("no guid available"))
            fetchBookMetadata(guid, metadataUpdatedSubject)
        } else {
            val id: PodcastIdentifier = podcastId
                ?: return Single.error(Exception("no podcast id available"))
            fetchPodcastMetadata(id, metadataUpdatedSubject)
        }

        return metadataUpdatedSubject
    }

    private fun loadMetadataWithAnalyticsCallback() {
        // Runs only on success, once per load. The rating presenter is configured and the open
        // event is logged with the first metadata received.
        loadMetadata().subscribeBy { metadata ->
            configureRateViewPresenter(metadata)
            bookEventLogger.get {
                it.value?.logEvent("Did open book details view", metadata)
            }
        }
    }

    /**
     * Needs an activity and loaded metadata. The controller is stored before showing so
     * updateDynamicViews can push download changes into the open menu. Music items pass null
     * instead of a completed flag.
     */
    private fun openBookActionsMenu() {
        val activity = activity ?: return
        val metadata = metadata ?: return
        val bookActionsMenuController = BookActionsMenuController(bookActionsListener)
        this.bookActionsMenuController = bookActionsMenuController

        // The menu is shown only after both the read-books store and the library are available.
        Single.zip(
            readBooksListStore.single,
            bookLibrary.single,
            { readBooksListStore, bookLibrary ->
                bookActionsMenuController.show(
                    activity,
                    bookLibrary.libraryEntries(metadata),
                    metadata,
                    if (!metadata.isMusic) {
                        readBooksListStore.value.isAnyCompleted(metadata.guids())
                    } else {
                        null
                    }
                )
            }
        ).subscribeBy()
    }

    /**
     * Cancels the loading job even when metadata is null. Position listeners are removed for the
     * current metadata's guids, so this must run before metadata is replaced by a value with other
     * guids.
     */
    private fun unregisterListenersRequiringMetadata() {
        loadingEventsJob?.cancel()
        loadingEventsJob = null
        val metadata = metadata ?: return
        metadata.guids().forEach { guid ->
            bookPositions.get { it.unregister(guid, bookPositionListener) }
        }
    }

    private fun registerListenersRequiringMetadata() {
        // Without a loading controller, neither the loading events nor the position listeners are
        // registered; the next call of this method retries.
        val metadata = metadata ?: return
        val bookLoadingController = getBookLoadingController() ?: return
        // Only loading events for this item's main guid are handled. The collection runs in the
        // fragment's lifecycleScope and is cancelled by unregisterListenersRequiringMetadata.
        loadingEventsJob = bookLoadingController.loadingEvents
            .filter { event -> event.bookLibraryEntry.guid == metadata.guid }
            .onEach { event ->
                handleLoadingEvent(event)
            }
            .launchIn(lifecycleScope)

        metadata.guids().forEach { guid ->
            bookPositions.get { it.register(guid, bookPositionListener) }
        }
    }

    /**
     * Logs every event. After any branch, the trailing also refreshes the dynamic views.
     */
    private fun handleLoadingEvent(event: BookLibraryEntry.LoadingEvent) {
        Log.debug { event.toString() }
        when (event) {
            is BookLibraryEntry.LoadingEvent.ChangedPresentationState,
            is BookLibraryEntry.LoadingEvent.LoadCompleted -> {
                // A podcast series takes precedence, so a pending open starts the whole series
                // rather than the single episode.
                val metadata = podcastSeries?.let {
                    PodcastSeriesMetadata(it)
                } ?: metadata ?: return
                // Presentation changes and finished loads let the controller start opening the
                // book if an open was requested earlier.
                getBookLoadingController()?.startOpeningBookIfPending(
                    event.bookLibraryEntry,
                    metadata,
                    event.type,
                    activity
                )
            }

            is BookLibraryEntry.LoadingEvent.LoadStartFailed -> {
                Toast.makeText(context, R.string.booklibraryui_could_not_start_download, Toast.LENGTH_LONG).show()
            }

            is BookLibraryEntry.LoadingEvent.LoadFailed -> {
                // Only failure reasons that map to a message show a toast.
                errorToastMessage(event.failureReason)
                    ?.also {
                        Toast.makeText(context, it, Toast.LENGTH_LONG)
                            .show()
                    }
            }

            is BookLibraryEntry.LoadingEvent.LoadWillStart,
            is BookLibraryEntry.LoadingEvent.LoadDidStart,
            is BookLibraryEntry.LoadingEvent.DownloadProgress,
            is BookLibraryEntry.LoadingEvent.LoadStopped -> {}
        }.also { updateDynamicViews() }
    }

    @StringRes
    private fun errorToastMessage(failureReason: FailureReason): Int? {
        return when (failureReason) {
            FailureReason.Network,
            is FailureReason.MissingMetadata,
            FailureReason.BookDownloadFailed,
            FailureReason.Other -> R.string.booklibraryui_download_failed

            FailureReason.NotFound -> R.string.booklibraryui_download_failed_not_found

            FailureReason.NoEntitlements,
            FailureReason.NoAccess -> null
        }
    }

    /**
     * Full redraw. It needs a context, metadata and a binding, and otherwise returns without
     * changing anything. reloadRelated is true only after a network result. Drawing always
     * switches the screen to CONTENT first.
     */
    private fun updateAllViews(metadata: Metadata?, reloadRelated: Boolean = false) {
        val context: Context = context ?: return
        metadata ?: return
        val binding = binding ?: return

        setViewState(ViewState.CONTENT)

        when (viewMode) {
            ViewMode.BOOK -> configureReadingList(binding)
            ViewMode.TRACK -> configureAddToPlaylist(binding)
        }

        // The cover view is resized before loading so the image is requested at the size it will
        // be shown.
        val (coverInfo, coverDimensions) = coverInfo(metadata)
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover.run {
            layoutParams.width = coverDimensions.width
            layoutParams.height = coverDimensions.height
            requestLayout()
        }

        getCoverImageLoading()?.loadCover(
            coverInfo.url,
            binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCover,
            coverDimensions.width,
            coverDimensions.height
        )

        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsListenButton.isVisible =
            isBookTypeAvailable(BookType.Audio, metadata)
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsReadButton.isVisible =
            isBookTypeAvailable(BookType.Text, metadata)

        // The upcoming-date title uses the device's date format and is hidden when there is no
        // upcoming publication date.
        metadata.upcomingPublicationDate()?.let { date ->
            binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsUpcomingTitle.text =
                context.getString(
                    R.string.booklibraryui_detail_upcoming_title,
                    DateFormat.getDateFormat(context).format(date)
                )
            binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsUpcomingTitle.isVisible = true
        } ?: run {
            binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsUpcomingTitle.isGone = true
        }

        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isVisible =
            metadata.hasAnyDownloads && viewMode == ViewMode.BOOK

        val detailStrings = detailViewStrings(viewMode, metadata, trackGuid)
        binding.booklibraryuiDetailCoverHeaderContainer.setTitleAuthorStrings(
            detailStrings.mainTitle,
            detailStrings.subTitle
        )
        // HTML text is used when it is not blank; otherwise the plain description is shown with
        // auto-linked URLs.
        detailStrings.htmlDescription.takeUnless { it.isNullOrBlank() }?.let {
            UiUtils.setHtmlText(binding.bookDetailsDescription, detailStrings.htmlDescription)
        } ?: run {
            UiUtils.setTextWithAutoLinks(binding.bookDetailsDescription, detailStrings.description)
        }

        val listMode = when (viewMode) {
            ViewMode.TRACK -> DetailListMode.SINGLE
            ViewMode.BOOK -> DetailListMode.DOUBLE
        }
        populateDetails(binding.bookDetailsDetailContainer, metadata, trackGuid, listMode)

        // Related items exist only for SharedBookMetadata; for any other metadata, both the
        // container and its spinner are hidden.
        if (metadata is SharedBookMetadata) {
            relatedItemsHelper.populateRelatedContent(
                binding.bookDetailsRelatedContainer,
                binding.bookDetailsRelatedSpinner.root,
                metadata.guids(),
                metadata.allRelated,
                reloadRelated
            )
        } else {
            binding.bookDetailsRelatedContainer.isGone = true
            binding.bookDetailsRelatedSpinner.root.isGone = true
        }

        // Songs are listed only for BookMetadata, and populateSongs itself skips TRACK mode.
        if (metadata is BookMetadata) {
            populateSongs(binding, metadata)
        } else {
            binding.bookDetailsSongsContainer.isGone = true
        }

        // Asks for a fresh position so bookPositionListener redraws the progress overlay.
        bookPositions.get { it.requestUpdate(metadata.guid) }
        ratingsProvider.get {
            // Review counts are hidden for titles that are not published yet, even when the
            // resource flag shows them.
            val showReviewCount = showReviewCount && metadata.upcomingPublicationDate() == null
            val rating = it.value?.rating(metadata)
            updateRateButton(
                binding.booklibraryuiDetailCoverHeaderContainer,
                showReviewCount,
                rating
            ) {
                // Clicks before the presenter exists, or when no ratings provider was available,
                // are ignored.
                val rateViewPresenter = rateViewPresenter ?: return@updateRateButton
                rateViewPresenter.present(activity, rating?.userRating)
            }
            if (showReviewCount) {
                binding.booklibraryuiDetailCoverHeaderContainer.updateReviewCount(rating?.summary)
            }
        }
        // When downloads are managed only through the actions menu, the whole secondary button row
        // is hidden.
        val downloadManagementOnlyViaBookActions = downloadManagementOnlyViaBookActions
        binding.booklibraryuiDetailCoverHeaderContainer
            .booklibraryuiDetailSecondaryContainer.isGone = downloadManagementOnlyViaBookActions

        readingListController?.update()
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryReadingListButtonBackground.background =
            DrawableProvider.detailSecondaryButtonBackground
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonBackground.background =
            DrawableProvider.detailSecondaryButtonBackground
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryRateButtonBackground.background =
            DrawableProvider.detailSecondaryButtonBackground
        // The dynamic button state is refreshed after the static content, and the background cover
        // is loaded last.
        updateTopBar(binding)
        updateDynamicViews()
        updateBackgroundCover(binding, metadata)
    }

    /**
     * Skips loading when the blur is disabled or the URL matches the one already loaded. For
     * example, redraws for colors or network results with the same URL X load it once; after the
     * view is recreated, the cached URL is null again, so X is loaded into the new view.
     */
    private fun updateBackgroundCover(binding: BooklibraryuiFragmentBookDetailsBinding, metadata: Metadata) {
        if (!blurredBackgroundCoverEnabled) return
        val (coverInfo, coverDimensions) = coverInfo(metadata)
        if (coverInfo.url == loadedBackgroundCoverUrl) {
            return
        }
        loadedBackgroundCoverUrl = coverInfo.url

        getCoverImageLoading()?.loadBlurredCover(
            requireContext(),
            coverInfo.url,
            binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsBlurredCover,
            coverDimensions.width,
            coverDimensions.height
        )

        // Both views are made visible only once a blurred load has been requested.
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsCoverGradient.isVisible = true
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsBlurredCover.isVisible = true
    }

    /**
     * Cheap refresh for download state, run after every loading event and user action. It updates
     * the progress, the button states and the secondary buttons, and the actions menu when open.
     */
    private fun updateDynamicViews() {
        val binding = binding ?: return
        val metadata = metadata ?: return
        val libraryEntries = bookLibrary.get().libraryEntries(metadata)

        downloadProgressTracker.updateDownloadProgress(
            binding.booklibraryuiDetailCoverHeaderContainer,
            metadata,
            libraryEntries
        )
        setButtonStates(binding, metadata, libraryEntries)
        updateSecondaryButtons(binding, metadata, libraryEntries)

        bookActionsMenuController?.let { controller ->
            readBooksListStore.get {
                controller.update(
                    libraryEntries,
                    metadata,
                    it.value.isAnyCompleted(metadata.guids())
                )
            }
        }
    }

    /**
     * Each primary button is disabled only while a download of its type runs and no entry is yet
     * presentable. For example, audio downloading and not presentable disables Listen; once
     * presentable it is enabled again while the download continues. Listeners are set again on
     * each call so they capture the current metadata.
     */
    private fun setButtonStates(
        binding: BooklibraryuiFragmentBookDetailsBinding,
        metadata: Metadata,
        libraryEntries: Map<Guid, BookLibraryEntry>
    ) {
        val isAnyAudioDownloading =
            libraryEntries.values.any { it.audiobookState == BookLibraryEntry.State.DOWNLOADING }

        val isAnyAudioPresentable =
            libraryEntries.values.any { it.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE }

        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsListenButton.also {
            it.setOnClickListener {
                // In TRACK mode, Listen plays the album from this track, found by trackGuid;
                // without a track guid it only logs.
                if (viewMode == ViewMode.BOOK) {
                    openAudiobook(metadata)
                } else {
                    trackGuid?.let {
                        openAudiobook(it)
                    } ?: Log.warn {
                        "Track id not available"
                    }
                }
            }
            if (isAnyAudioDownloading) {
                it.isEnabled = isAnyAudioPresentable
            } else {
                it.isEnabled = true
            }
        }

        val isAnyTextDownloading =
            libraryEntries.values.any { it.epubState == BookLibraryEntry.State.DOWNLOADING }
        val isAnyTextPresentable =
            libraryEntries.values.any { it.epubPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsReadButton.also {
            it.setOnClickListener {
                openText(metadata)
            }

            if (isAnyTextDownloading) {
                it.isEnabled = isAnyTextPresentable
            } else {
                it.isEnabled = true
            }
        }

        val isAnyEditionDownloading =
            libraryEntries.values.any { it.editionState == BookLibraryEntry.State.DOWNLOADING }
        val isAnyEditionPresentable =
            libraryEntries.values.any { it.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEditionButton.also {
            it.setOnClickListener {
                openText(metadata)
            }

            if (isAnyEditionDownloading) {
                it.isEnabled = isAnyEditionPresentable
            } else {
                it.isEnabled = true
            }
        }

        val isAnyEpub3Downloading =
            libraryEntries.values.any { it.epub3State == BookLibraryEntry.State.DOWNLOADING }
        val isAnyEpub3Presentable =
            libraryEntries.values.any { it.epub3PresentationState == BookLibraryEntry.PresentationState.PRESENTABLE }
        binding.booklibraryuiDetailCoverHeaderContainer.bookDetailsEpub3Button.also {
            it.setOnClickListener {
                openText(metadata)
            }

            if (isAnyEpub3Downloading) {
                it.isEnabled = isAnyEpub3Presentable
            } else {
                it.isEnabled = true
            }
        }

        // isInvisible keeps the indicator's layout space while it is hidden, so the row does not
        // shift when a download starts.
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryProgress.isInvisible =
            !isAnyAudioDownloading && !isAnyTextDownloading && !isAnyEpub3Downloading && !isAnyEditionDownloading
    }

    private fun updateSecondaryButtons(
        binding: BooklibraryuiFragmentBookDetailsBinding,
        metadata: Metadata,
        libraryEntries: Map<Guid, BookLibraryEntry>
    ) {
        // A podcast episode needs only audio. Metadata of any other kind requires no book types.
        val requiredBookTypes: Collection<BookType> = when (metadata) {
            is SharedBookMetadata -> metadata.bookTypes
            is PodcastEpisode -> listOf(BookType.Audio)
            else -> emptyList()
        }
        // Combined metadata checks its audio and text entries separately, and a missing entry or
        // missing text type counts as downloaded. For example, a downloaded audio entry and a null
        // text type give true. Other metadata needs every entry downloaded for the required types,
        // and an empty entry map also gives true.
        val isAllDownloaded = when (metadata) {
            is CombinedBookMetadata -> {
                val audiobookDownloaded =
                    metadata.audioLibraryEntry(libraryEntries)?.isDownloaded(listOf(BookType.Audio)) ?: true
                val textDownloaded = metadata.textType?.let {
                    metadata.textLibraryEntry(libraryEntries)?.isDownloaded(listOf(it))
                } ?: true

                audiobookDownloaded && textDownloaded
            }
            else -> libraryEntries.values.all { it.isDownloaded(requiredBookTypes) }
        }

        // The listener uses the state from this update: a click does nothing if all is downloaded,
        // cancels every entry if anything is downloading, and otherwise starts both text and audio
        // loads.
        binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.setOnClickListener {
            if (isAllDownloaded) return@setOnClickListener
            val isAnyDownloading = libraryEntries.values.any { it.isAnythingDownloading() }
            if (isAnyDownloading) {
                libraryEntries.values.forEach { getBookLoadingController()?.stopLoading(it) }
                updateDynamicViews()
            } else {
                loadTextIfAvailable(metadata)
                loadAudiobookIfAvailable(metadata)
            }
        }

        // Three states: selected when everything is downloaded, activated with a cancel label
        // while downloading, and neither otherwise. The content description always matches the
        // label for accessibility.
        if (isAllDownloaded) {
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isSelected =
                true
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isActivated =
                false

            val text =
                resources.getString(R.string.booklibraryui_detail_secondary_download_selected)
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonLabel.text =
                text
            binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.contentDescription =
                text
        } else {
            val isAnyDownloading = libraryEntries.values.any { it.isAnythingDownloading() }
            if (isAnyDownloading) {
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isSelected =
                    false
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isActivated =
                    true

                val text =
                    resources.getString(R.string.booklibraryui_detail_secondary_cancel_download)
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonLabel.text =
                    text
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.contentDescription =
                    text
            } else {
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isSelected =
                    false
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.isActivated =
                    false

                val text =
                    resources.getString(R.string.booklibraryui_detail_secondary_download_unselected)
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButtonLabel.text =
                    text
                binding.booklibraryuiDetailCoverHeaderContainer.booklibraryuiDetailSecondaryDownloadButton.contentDescription =
                    text
            }
        }
    }

    private fun updateTopBar(binding: BooklibraryuiFragmentBookDetailsBinding) {
        val scrollView = binding.booklibraryuiDetailScrollView
        // The cast assumes the scroll view sits directly in a ConstraintLayout.
        val layoutParams = scrollView.layoutParams as ConstraintLayout.LayoutParams
        // With a transparent bar, the scroll view starts at the parent's top so content runs under
        // the bar. Otherwise it starts below the bar, which gets the default color.
        if (hasTransparentActionBar) {
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            binding.booklibraryCustomActionBar.root.setBackgroundColor(
                Color.TRANSPARENT
            )
        } else {
            layoutParams.topToBottom = R.id.booklibrary_custom_action_bar
            binding.booklibraryCustomActionBar.root.setBackgroundColor(
                ColorProvider.defaultActionBarBackgroundColor
            )
        }
    }

    /**
     * Opens a TRACK-mode fragment for the clicked track, with the current item's guid as the album
     * and the same media kind.
     */
    private fun showDetailsForTrack(guid: Guid) {
        val metadata = metadata ?: return
        openFragmentInCurrentBookLibraryTab(
            createTrackDetailsFragment(
                metadata.guid,
                guid,
                metadata.kind
            )
        )
    }

    private fun populateSongs(
        binding: BooklibraryuiFragmentBookDetailsBinding,
        metadata: BookMetadata
    ) {
        // Track screens show no song list. The cover size comes from the fragment's current
        // metadata rather than the metadata argument.
        if (viewMode == ViewMode.TRACK) return
        val currentMetadata = this.metadata ?: return
        val entry = bookLibrary.get()?.getOrCreateLibraryEntry(metadata)
        // The library entry's existing player is passed to the song list controller along with the
        // cover dimensions.
        val player = entry?.existingAudiobookPlayer()
        val coverDimensions = coverInfo(currentMetadata).second
        val resources = resources
        val inflater = layoutInflater

        songListController.populateSongs(
            binding.bookDetailsSongsContainer,
            metadata,
            coverDimensions,
            resources,
            inflater,
            player,
            coverInfoProvider.get()
        )
    }

    /**
     * Argument keys shared by the factories and the property getters. Enums are stored as
     * ordinals.
     */
    companion object {
        private const val DetailViewModeKey = "detailmode"
        private const val MediaKindKey = "mediakind"
        private const val ItemGuidKey = "itemguid"
        private const val PodcastIdentifierKey = "podcastid"
        private const val SecondaryGuidKey = "secondaryguid"

        /**
         * Opens an item in BOOK mode. When kind is null no media kind is stored, and the item is
         * loaded by guid.
         */
        fun createBookDetailsFragment(
            guid: Guid,
            kind: MediaKind? = null
        ): BookDetailsFragment {
            return BookDetailsFragment().apply {
                val args = Bundle()
                args.putParcelable(ItemGuidKey, guid)
                kind?.let { args.putInt(MediaKindKey, kind.ordinal) }
                args.putInt(DetailViewModeKey, ViewMode.BOOK.ordinal)
                arguments = args
            }
        }

        /**
         * Stores PODCAST as the media kind, so loadMetadata takes the podcast-identifier path
         * instead of needing a guid.
         */
        fun createPodcastDetailsFragment(
            podcastId: PodcastIdentifier
        ): BookDetailsFragment {
            return BookDetailsFragment().apply {
                val args = Bundle()
                args.putParcelable(PodcastIdentifierKey, podcastId)
                args.putInt(MediaKindKey, MediaKind.PODCAST.ordinal)
                args.putInt(DetailViewModeKey, ViewMode.BOOK.ordinal)
                arguments = args
            }
        }

        /**
         * The album guid goes under the item key, so metadata is loaded for the album, and
         * trackGuid selects the track shown in TRACK mode.
         */
        fun createTrackDetailsFragment(
            albumGuid: Guid,
            trackGuid: Guid,
            kind: MediaKind
        ): BookDetailsFragment {
            return BookDetailsFragment().apply {
                val args = Bundle()
                args.putParcelable(ItemGuidKey, albumGuid)
                args.putParcelable(SecondaryGuidKey, trackGuid)
                args.putInt(MediaKindKey, kind.ordinal)
                args.putInt(DetailViewModeKey, ViewMode.TRACK.ordinal)
                arguments = args
            }
        }
    }
}
