/*
 * Shows the episode list of one podcast and starts episode playback from it. The podcast
 * identifier comes from the fragment arguments, and updateFeed subscribes to the podcast
 * provider's observable. Each emitted Podcast goes through updateView, which builds a
 * PodcastViewModel in a coroutine and hands it to the adapter. The list is redrawn on player state
 * changes, read-list changes, playback-settings changes and library updates. A cover tap asks
 * BookLoadingController to open the audiobook and keeps the entry pending, so the filtered loading
 * events can start playback once it is ready. View-bound subscriptions are registered in
 * onViewCreated and released in onDestroyView.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.updateViewsWithViewState
import fi.selbenix.booklibraryui.adapters.PodcastAdapter
import fi.selbenix.booklibraryui.adapters.PodcastListEvent
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentPodcastBinding
import fi.selbenix.booklibraryui.feed.Podcast
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.booklibraryui.feed.PodcastProvider
import fi.selbenix.booklibraryui.feed.PodcastSeriesMetadata
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.settings.AlbumPlaybackSettings
import fi.selbenix.booklibraryui.settings.AlbumPlaybackSettingsDialog
import fi.selbenix.booklibraryui.viewmodel.PodcastViewModel
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.ObservableSource
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * As a PlayerEventListener it is added to the library's player events in onViewCreated and removed
 * in onDestroyView, so playback callbacks only arrive while a view exists.
 */
class PodcastFragment: ActionBarUpdatingFragment(), PlayerEventListener {



    /**
     * Its single resolves to an Optional, and podcastObservable turns an empty value into a stream
     * error.
     */
    private val podcastProvider: ProviderSingleWrapper<Optional<PodcastProvider>> = Provider.podcastProvider

    private val bookLibrary: ProviderSingleWrapper<BookLibrary> = Provider.bookLibrary

    private val readBooksListStore: ProviderSingleWrapper<Optional<ReadBooksListStore>> = Provider.readBooksListStore



    /**
     * Read from Provider on every access, so it can be null at any call; updateFeed and
     * onListenerEvent return early in that case.
     */
    private val bookLoadingController: BookLoadingController?
        get() = Provider.bookLoadingController.get()


    /**
     * Falls back to false while the fragment has no context, which selects single-episode playback
     * on a cover tap.
     */
    private val continuousPodcastPlaybackEnabled: Boolean
        get() = context?.
                resources?.
                getBoolean(R.bool.booklibraryui_enable_continuous_podcast_playback) ?: false

    /**
     * Reads back the identifier stored by createPodcastFragment; when it is null, updateFeed does
     * nothing and the list stays in its loading state.
     */
    private val podcastId
        get() = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(KEY_PODCAST_ID, PodcastIdentifier::class.java)
            } else {
                // The safe cast yields null instead of throwing when the stored parcelable has
                // another type.
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>(KEY_PODCAST_ID) as? PodcastIdentifier
            }
        }

    /**
     * Replaced on every updateView; updateFeedError shows the error state only while this is still
     * null.
     */
    internal var viewModel: PodcastViewModel? = null



    private var binding: BooklibraryuiFragmentPodcastBinding? = null
    private var listView: RecyclerView? = null
    internal var listAdapter: PodcastAdapter? = null
    /**
     * Set on a cover tap and cleared once the controller no longer reports the opening as pending;
     * its guid also lets events through the loading filter when it is series metadata rather than
     * a listed episode.
     */
    private var pendingOpenPodcast: Metadata? = null
    /**
     * Cancelled and replaced on each feed emission, so only one collector of loading events runs
     * at a time.
     */
    private var loadingStateListenerJob: Job? = null
    private var podcast: Podcast? = null
    /**
     * Kept outside disposeBag so updateFeed can swap the feed subscription without disposing the
     * others.
     */
    private var podcastFeedDisposable: Disposable? = null

    /**
     * Cleared in onDestroyView for view-bound subscriptions and disposed in onDestroy.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Survives view recreation; onViewCreated reapplies it so a new view starts in the last shown
     * state.
     */
    internal var viewState = ViewState.LOADING
        private set



    override val actionBarId: Int?
        get()  {
            return R.id.booklibraryui_navigation_podcast
        }


    override val actionBarTitle: String?
        get() {
            return null
        }

    companion object {
        const val KEY_TITLE = "title"
        const val KEY_PODCAST_ID = "podcastId"

        fun createPodcastFragment(title: String?, identifier: PodcastIdentifier): PodcastFragment {
            val bundle = Bundle()
            bundle.putString(KEY_TITLE, title)
            bundle.putParcelable(KEY_PODCAST_ID, identifier)

            return PodcastFragment().apply {
                this.arguments = bundle
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentPodcastBinding.inflate(inflater, container, false)
        this.binding = binding

        // Adapter
        val listAdapter = PodcastAdapter(inflater)
        // An earlier view may already have built a model, so a recreated list can show it before
        // the feed emits again.
        listAdapter.viewModel = viewModel
        // Registered in disposeBag, which onDestroyView clears, so adapter events stop with the
        // view.
        listAdapter.listener.subscribeBy { onListenerEvent(it) }.disposeIn(disposeBag)
        this.listAdapter = listAdapter


        // View
        val listView = binding.booklibraryuiPodcastRecyclerView
        with(listView) {
            layoutManager = LinearLayoutManager(context)
            adapter = listAdapter
        }
        this.listView = listView


        return binding.root
    }

    override fun onDestroy() {
        disposeBag.dispose()

        super.onDestroy()
    }

    override fun onDestroyView() {
        binding = null

        bookLibrary.get()?.removeAudiobookPlayerEventListener(this)

        listView = null
        listAdapter = null

        // Stops feed emissions that would otherwise call updateView after the view is gone.
        podcastFeedDisposable?.dispose()
        podcastFeedDisposable = null

        disposeBag.clear()

        super.onDestroyView()
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        // Nothing happens before the first feed emission. The event's player is passed explicitly,
        // so updateView skips its check that the library's player is on one of this podcast's
        // episodes.
        podcast?.let { updateView(it, player = audiobookPlayer) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bookLibrary.get()?.addAudiobookPlayerEventListener(this)


        // Read books update listener

        readBooksListStore.single
                .toObservable()
                .flatMap { readBooksListDidChange(it) }
                .subscribeBy { refreshPodcastView(it) }
                .disposeIn(disposeBag)


        // Applied before updateFeed, so the loading or error visuals match the stored state until
        // content arrives.
        setViewState(viewState)

        updateFeed()

        // A change of the series' playback settings redraws the list.
        Provider.albumPlaybackSettingsStore.get()?.updateFlow
            ?.filter { it == podcast?.guid }
            ?.onEach { refreshPodcastView(it) }
            ?.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /** The action bar's button opens the playback settings of the series. */
    private fun showSettingsButton(podcast: Podcast) {
        // Without a settings store the button keeps whatever state the layout gave it.
        val store = Provider.albumPlaybackSettingsStore.get() ?: return
        view?.findViewById<ImageButton>(R.id.booklibraryui_action_bar_right_button)?.apply {
            setImageResource(android.R.drawable.ic_menu_sort_by_size)
            contentDescription = getString(R.string.booklibraryui_album_settings_title)
            isVisible = true
            setOnClickListener { AlbumPlaybackSettingsDialog(requireContext(), store, podcast.guid).show() }
        }
    }


    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateFeed()
    }

    /**
     * Called from onViewCreated and on every library update. Each call replaces the previous feed
     * subscription, and results are observed on the UI scheduler.
     */
    private fun updateFeed() {

        val podcastId = this.podcastId ?: return
        val bookLoadingController = this.bookLoadingController ?: return

        podcastFeedDisposable?.dispose()

        podcastFeedDisposable = podcastProvider.single
                .toObservable()
                .flatMap { podcastObservable(podcastId, it) }
                .observeOn(UiScheduler.scheduler)
                .subscribeBy(
                        onError = {
                            updateFeedError(it)
                        },
                        onNext = {
                            updateFeedLoaded(bookLoadingController, it)
                        })
    }

    private fun updateFeedLoaded(bookLoadingController: BookLoadingController, podcast: Podcast) {
        // updateView receives the podcast directly, so its coroutine does not depend on the field
        // assigned just after.
        updateView(podcast)

        this.podcast = podcast
        showSettingsButton(podcast)

        // Cancelling first keeps one collector alive even when the feed emits several times.
        loadingStateListenerJob?.cancel()

        val loadingEvents = bookLoadingController.loadingEvents
        loadingStateListenerJob = loadingEvents
                .filter { event ->
                    val guid = event.bookLibraryEntry.guid
                    // An event for an entry whose guid matches one of the episodes passes, and so
                    // does the pending entry's; any other guid is dropped. With a null episode
                    // list, only the pending entry can pass.
                    guid == pendingOpenPodcast?.guid || podcast.episodes?.any { it.guid == guid } == true
                }
                .onEach { handleLoadingEvent(it) }
                .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun podcastObservable(podcastId: PodcastIdentifier, provider: Optional<PodcastProvider>): ObservableSource<Podcast> {
        // The thrown Error surfaces inside flatMap and reaches onError, so it ends in
        // updateFeedError.
        return provider.value?.podcast(podcastId) ?: throw Error("Podcast provider not set")
    }

    private fun updateFeedError(error: Throwable) {
        Log.error(error)

        // Once a view model exists, a failed refresh leaves the last content on screen.
        if(viewModel == null) {
            setViewState(ViewState.ERROR)
        }
    }

    internal fun setViewState(viewState: ViewState) {
        // Without a view the new state is not even stored, so onViewCreated later reapplies the
        // previous one.
        val binding = this.binding
                ?: return

        this.viewState = viewState

        updateViewsWithViewState(
                viewState,
                binding.booklibraryuiPodcastRecyclerView,
                binding.booklibraryuiLibraryLoading.root,
                binding.booklibraryuiLibraryLoadingError.root)

    }


    private fun updateView(
            podcast: Podcast,
            player: AudiobookPlayer? = null
    ) {
        val bookLibrary = this.bookLibrary.get()
                ?: return

        // Without an explicit player, use the library's player only if it is playing an episode of this podcast
        val currentPlayer = player ?: bookLibrary.audiobookPlayer?.let { libraryPlayer ->
            val currentEpisode = podcast.episodes?.find { it.guid == libraryPlayer.currentTocEntry?.guid }
            if (currentEpisode != null) {
                libraryPlayer
            } else {
                null
            }
        }

        // Looked up before the coroutine starts, so the model uses the store available at call
        // time.
        val readBooksListStore = this.readBooksListStore.get()?.value

        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            val settings = Provider.albumPlaybackSettingsStore.get()?.get(podcast.guid) ?: AlbumPlaybackSettings()
            // A snapshot taken once per rebuild and then used by the downloaded predicate passed
            // below.
            val downloaded = bookLibrary.downloadedAudiobooks.toSet()
            val viewModel = PodcastViewModel.from(podcast, currentPlayer, readBooksListStore, { guids -> audiobookPositions(guids) }, settings) { it in downloaded }
            // Both the field and the adapter get the new model before the state switches to
            // content.
            this@PodcastFragment.viewModel = viewModel
            listAdapter?.viewModel = viewModel
            setViewState(ViewState.CONTENT)
        }
    }

    private fun handleLoadingEvent(event: BookLibraryEntry.LoadingEvent) {
        // Only presentation-state changes and completed loads can start playback; the other event
        // kinds are ignored.
        when(event) {
            is BookLibraryEntry.LoadingEvent.ChangedPresentationState -> {
                startPlayingNowPlayingBookIfPendingAndReady(event, event.type)
            }
            is BookLibraryEntry.LoadingEvent.LoadCompleted -> {
                startPlayingNowPlayingBookIfPendingAndReady(event, event.type)
            }
            is BookLibraryEntry.LoadingEvent.DownloadProgress -> { }
            is BookLibraryEntry.LoadingEvent.LoadDidStart -> { }
            is BookLibraryEntry.LoadingEvent.LoadFailed -> { }
            is BookLibraryEntry.LoadingEvent.LoadStartFailed -> { }
            is BookLibraryEntry.LoadingEvent.LoadStopped -> { }
            is BookLibraryEntry.LoadingEvent.LoadWillStart -> { }
        }.let { /* exhaustive */ }
    }

    private fun startPlayingNowPlayingBookIfPendingAndReady(
            loadingEvent: BookLibraryEntry.LoadingEvent, type: BookLibraryEntry.Type
    ) {

        // Acts only after a cover tap set a pending entry. It is kept until the controller no
        // longer waits to open it (opened, failed or stopped), so an early state change or another
        // episode's event does not use it up.
        val entry = pendingOpenPodcast ?: return

        bookLoadingController?.apply {
            startOpeningBookIfPending(
                    loadingEvent.bookLibraryEntry,
                    entry,
                    type,
                    activity
            )
            // Clearing only when the controller stops waiting lets later events for the same entry
            // retry the start.
            if (!isOpeningPending(entry.guid)) pendingOpenPodcast = null
        }
    }

    private fun onListenerEvent(event: PodcastListEvent) {

        val bookLibrary = bookLibrary.get()
                ?: return
        val context = this.context
                ?: return
        val bookLoadingController = bookLoadingController
                ?: return

        when(event) {
            is PodcastListEvent.ItemClicked -> {
                openDetailView(event.episodeGuid, event.seriesGuid)
            }
            is PodcastListEvent.ItemCoverClicked -> {

                val processedEntry: Pair<Metadata, Position?>

                val player = bookLibrary.audiobookPlayer
                // A tap on an episode other than the player's current one opens it; a tap on the
                // current one only brings up the player activity.
                if (
                        player?.currentTocEntry?.guid != event.episode.guid
                ) {
                    // Continuous playback opens the whole series, starting from the tap's
                    // position, while the other branch opens just the episode with no start
                    // position.
                    val metadataEntryAndPlaybackPosition = if(continuousPodcastPlaybackEnabled) {
                        val podcast = podcast
                                ?: return

                        PodcastSeriesMetadata(podcast) to event.startPosition

                    } else {
                        // From a selected episode
                        event.episode to null
                    }

                    processedEntry = metadataEntryAndPlaybackPosition
                } else {
                    player?.apply {
                        val intent = audiobook.intentForPlayerActivity(context, null)

                        if (intent != null) {
                            context.startActivity(intent)
                        }
                    }
                    return
                }

                // Assigned before openAudiobook, so loading events raised during the call already
                // pass the filter in updateFeedLoaded.
                pendingOpenPodcast = processedEntry.first
                bookLoadingController.openAudiobook(
                        processedEntry.first,
                        activity,
                        processedEntry.second
                )
            }
        }
    }

    private fun openDetailView(episodeGuid: Guid, seriesGuid: Guid) {
        openFragmentInCurrentBookLibraryTab(
                this,
                BookDetailsFragment.createPodcastDetailsFragment(
                        PodcastIdentifier.SeriesAndEpisodeGuids(seriesGuid, episodeGuid)
                )
        )
    }

    private fun readBooksListDidChange(readBooksListStore: Optional<ReadBooksListStore>): Observable<Unit> {
        // Without a store this emits one Unit, so refreshPodcastView runs once and then no more.
        return readBooksListStore.value?.didChange ?: Observable.just(Unit)
    }

    /**
     * The saved listening positions of the episodes [guids] (episodes never played are left out).
     */
    private suspend fun audiobookPositions(guids: List<Guid>): Map<Guid, Position> {
        val bookPositions = Provider.bookPositions.get() ?: return emptyMap()
        // Wraps the callback API in a suspending call. Values that are not a Position are dropped,
        // and resumption is skipped once the coroutine is no longer active, for example after
        // cancellation with the view lifecycle.
        return suspendCancellableCoroutine { continuation ->
            bookPositions.positions(guids) { _, audiobookPositions, _ ->
                val positions = audiobookPositions.mapNotNull { (guid, position) ->
                    (position as? Position)?.let { guid to it }
                }.toMap()
                if (continuation.isActive) continuation.resume(positions)
            }
        }
    }

    /**
     * The argument is ignored; the list is rebuilt from the last loaded podcast, and nothing
     * happens before the first load.
     */
    private fun refreshPodcastView(any: Any) {
        val podcast = this.podcast
                ?: return

        updateView(podcast)
    }

}
