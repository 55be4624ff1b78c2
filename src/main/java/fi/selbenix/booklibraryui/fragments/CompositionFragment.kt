/*
 * Shows a composition as a grid list. The composition name comes from the fragment arguments or
 * from the app config. An Rx chain turns that name into a composition and then into a
 * CompositionViewModel, which CompositionListAdapter renders. Taps on items open detail, book
 * list, podcast or search screens in the current tab. Loading, content and error are shown by
 * toggling three views in the binding. The view model subscription sits in viewModelDisposeBag and
 * is restarted on library updates, on retry, and when onCreateView finds the bag empty after
 * onDestroyView cleared it.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.adapters.CompositionListAdapter
import fi.selbenix.booklibraryui.adapters.CompositionListAdapter.CompositionViewConfiguration
import fi.selbenix.booklibraryui.analytics.EventLoggingHelper
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentCompositionBinding
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.booklibraryui.feed.SourcePreference
import fi.selbenix.booklibraryui.feed.ViewState
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.disposables.CompositeDisposable

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The screen kind comes only from arguments. A category title, a composition name or a Tab id in
 * "actionbarid" selects the data source, search behaviour and colours.
 */
class CompositionFragment : ActionBarUpdatingFragment() {

    private val compositionProvider = Provider.compositionProvider
    private val appconfigStore = Provider.appconfigStore
    private val viewModelProvider = CompositionViewModelProvider()
    /**
     * Holds at most the one running composition subscription. It is cleared before each new load
     * and in onDestroyView, and disposed for good in onDestroy.
     */
    private val viewModelDisposeBag = CompositeDisposable()
    private val bookLibraryController = Provider.bookLibraryController
    /**
     * Holds subscriptions tied to the current view, such as the colour updates added in
     * onViewCreated. It is cleared when the view goes away.
     */
    private val viewLifecycleDisposeBag = CompositeDisposable()

    /**
     * Non-null only between onCreateView and onDestroyView. Outside that window setViewVisibility
     * does nothing.
     */
    private var binding: BooklibraryuiFragmentCompositionBinding? = null
    private var bookListItemWidthCalculator: BookListItemWidthCalculator? = null
    private var listView: RecyclerView? = null
    private var listViewAdapter: CompositionListAdapter? = null
    /**
     * Read by adapterSpanSizeLookup to make non-inline rows span the full width.
     */
    private var listViewManager: GridLayoutManager? = null

    private val adapterListener = object : CompositionListAdapter.Listener {
        override fun onBookSelected(metadata: Metadata) {
            openDetailFragment(this@CompositionFragment, metadata)
        }

        // Passes the resolved composition name, plus the category as parent title, so the book
        // list knows where it was opened from.
        override fun onBookListSelected(bookListName: String, title: String) = openFragmentInCurrentBookLibraryTab(
            fragment = BookListFragment.createFragment(
                listIdentifier = bookListName,
                title = title,
                compositionName = compositionName(),
                parentTitle = category
            )
        )

        override fun onPodcastSelected(title: String, books: List<Guid>?, podcastGuid: Guid?) {
            // A list of book guids wins over a series guid. With both set, a podcast list of those
            // books opens. With neither set, the method logs a warning and returns without
            // navigating.
            val fragment = when {
                books != null -> {
                    PodcastListFragment.createPodcastListFragment(
                        title = title,
                        guids = books
                    )
                }
                podcastGuid != null -> {
                    PodcastFragment.createPodcastFragment(
                        title = title,
                        identifier = PodcastIdentifier.SeriesGuid(podcastGuid)
                    )
                }
                else -> {
                    Log.warn { "No books or podcast id given" }
                    return
                }
            }
            openFragmentInCurrentBookLibraryTab(fragment)
        }
    }

    /**
     * Works out the load parameters from the arguments. If no composition name resolves, it
     * returns without subscribing, so the loading state stays.
     */
    private fun createViewModel(preference: SourcePreference? = null) {
        val composition = compositionName() ?: return
        // Podcast handling applies on category screens, on the podcasts tab, and on the featured
        // tab when the resource flag allows it.
        val isPodcasts = category != null ||
            (isFeaturedFragment && showPodcastItemsInFeatured) ||
            isPodcastsFragment
        // The elvis binds inside the else branch. Category screens always use NETWORK. Otherwise a
        // null preference becomes LOCAL, while retryLoadingContent passes NETWORK.
        val sourcePreference = if (category != null) SourcePreference.NETWORK else preference ?: SourcePreference.LOCAL
        createViewModel(composition, isPodcasts, sourcePreference, showFilters = category == null)
    }

    private fun createViewModel(
        compositionName: String,
        isPodcasts: Boolean = false,
        preference: SourcePreference = SourcePreference.LOCAL,
        showFilters: Boolean
    ) {
        // Dropping the previous subscription keeps an older, slower load from overwriting the
        // result of a newer one.
        viewModelDisposeBag.clear()

        // Waits for the composition provider, fetches the composition with the chosen source and
        // filter flag, and then switches to an Observable. Each view model emitted by
        // viewModelProvider is shown in turn.
        compositionProvider
            .single
            .flatMap { compositionProvider -> compositionProvider.composition(compositionName, preference, showFilters) }
            .toObservable()
            .flatMap { composition ->
                viewModelProvider.viewModel(composition, isPodcasts, showLogo)
            }
            .subscribeBy(
                onError = {
                    Log.warn(it)
                    this@CompositionFragment.compositionName()?.let { name -> compositionProvider.get()?.clearEtag(name) }
                    if (listViewAdapter?.viewModel == null) {
                        // The error overlay appears only when the adapter has no view model yet.
                        // Content already on screen stays visible. Without a view, the call does
                        // nothing because binding is null.
                        setViewVisibility(ViewState.ERROR)
                    }
                },
                onNext = { viewModel ->
                    setContentVisible(viewModel)
                }
            ).disposeIn(viewModelDisposeBag)
    }

    /**
     * An explicit "compositionname" argument wins. The featured tab uses entry 0 of
     * appContentCompositions and the podcasts tab uses entry 1. getOrNull gives null when the list
     * is too short, so with a single entry the podcasts tab resolves nothing.
     */
    private fun compositionName(): String? {
        val appconfig = appconfigStore.get()?.appconfig
        return when {
            compositionName != null -> compositionName
            isFeaturedFragment -> appconfig?.appContentCompositions?.getOrNull(0)
            isPodcastsFragment -> appconfig?.appContentCompositions?.getOrNull(1)
            else -> null
        }
    }

    /**
     * These argument keys match the ones written by the companion factories.
     */
    private val category
        get() = arguments?.getString("category")

    private val compositionName
        get() = arguments?.getString("compositionname")

    private val bookListNameForSearch
        get() = arguments?.getString("booklistname")

    private val alternateColorsInPodcastList
        get() = resources.getBoolean(R.bool.booklibraryui_alternate_colors_in_podcast_list)

    /**
     * Also drives isActionBarHidden and whether header refreshes are collected in onCreateView.
     */
    private val showLogo
        get() = isFeaturedFragment && resources.getBoolean(R.bool.booklibraryui_show_featured_logo)

    private val showPodcastItemsInFeatured
        get() = resources.getBoolean(R.bool.booklibraryui_show_podcast_items_in_featured)

    /**
     * The button appears only when both the screen kind matches and the resource flag is true.
     */
    private val showSearchButton
        get() = (
            category != null ||
                isMusicFragment ||
                isPodcastsFragment
            ) &&
            resources.getBoolean(R.bool.booklibraryui_search_button_in_composition_category)

    private val isFeaturedFragment: Boolean
        get() = actionBarId == Tab.FEATURED.id

    private val isMusicFragment: Boolean
        get() = actionBarId == Tab.MUSIC.id

    private val isPodcastsFragment: Boolean
        get() = actionBarId == Tab.PODCASTS.id

    /**
     * The span lookup reads items from the provider's current view model, not from the adapter.
     * Inline books take one column and every other item fills the row. For example, with spanCount
     * 3, inline books sit three per row and a header takes a whole row. With no view model, the
     * type is null and the item spans the full row.
     */
    private val adapterSpanSizeLookup: GridLayoutManager.SpanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            val viewType = viewModelProvider.viewModel?.items?.get(position)?.type
            return if (viewType == CompositionViewModel.Item.Type.INLINE_BOOK) {
                // Inline books take exactly one column
                1
            } else {
                // Falls back to 1 if the layout manager has already been released.
                listViewManager?.spanCount ?: 1
            }
        }
    }

    /**
     * Branches are checked in order, and category wins over the tab checks. A category screen
     * without a "booklistname" argument ignores the click.
     */
    private fun onSearchButtonClicked() {
        if (category != null) {
            bookListNameForSearch?.let { bookListName ->
                val category = category ?: ""
                openFragmentInCurrentBookLibraryTab(
                    fragment = SearchFragment.categorySearchFragment(
                        category = category,
                        bookListName = bookListName
                    )
                )
            }
        } else if (isMusicFragment) {
            val title = resources.getString(R.string.booklibraryui_title_search)

            openFragmentInCurrentBookLibraryTab(
                fragment = SearchFragment.kindSpecificSearchFragment(
                    fragmentTitle = title,
                    searchMediaKind = SearchFragment.SearchMediaKind.MUSIC
                )
            )
        } else if (isPodcastsFragment) {
            val title = resources.getString(R.string.booklibraryui_title_search)
            openFragmentInCurrentBookLibraryTab(
                fragment = SearchFragment.kindSpecificSearchFragment(
                    fragmentTitle = title,
                    searchMediaKind = SearchFragment.SearchMediaKind.PODCASTS
                )
            )
        }
    }

    /**
     * Shows the spinner first, then forces a network load, since the failed attempt may have used
     * local data.
     */
    private fun retryLoadingContent() {
        setViewVisibility(ViewState.LOADING)
        createViewModel(SourcePreference.NETWORK)
    }

    /**
     * The adapter receives the data before the list is made visible.
     */
    private fun setContentVisible(viewModel: CompositionViewModel) {
        listViewAdapter?.viewModel = viewModel
        setViewVisibility(ViewState.CONTENT)
    }

    /**
     * Exactly one of list, spinner and error overlay ends up visible.
     */
    private fun setViewVisibility(state: ViewState) {
        binding?.let { binding ->
            when (state) {
                ViewState.CONTENT -> {
                    binding.booklibraryuiCompositionView.isVisible = true
                    binding.booklibraryuiCompositionLoading.root.isVisible = false
                    binding.booklibraryuiCompositionLoadingError.root.isVisible = false
                }
                ViewState.LOADING -> {
                    binding.booklibraryuiCompositionView.isVisible = false
                    binding.booklibraryuiCompositionLoading.root.isVisible = true
                    binding.booklibraryuiCompositionLoadingError.root.isVisible = false
                }
                ViewState.ERROR -> {
                    binding.booklibraryuiCompositionView.isVisible = false
                    binding.booklibraryuiCompositionLoading.root.isVisible = false
                    binding.booklibraryuiCompositionLoadingError.root.isVisible = true
                }
            }
        }
    }

    private fun updateHeader() {
        // Only the first item is rebound, and only on screens that show the logo.
        if (showLogo) listViewAdapter?.notifyItemChanged(0)
    }

    private fun viewConfiguration(): CompositionViewConfiguration? {
        // The alternate podcast palette is used only on the podcasts tab with the resource flag
        // set. Otherwise null is passed to the adapter.
        return if (isPodcastsFragment && alternateColorsInPodcastList) {
            CompositionViewConfiguration(
                backgroundColor = ColorProvider.podcastListMainBackgroundColor,
                textColor = ColorProvider.podcastListMainTextColor,
                alternateBackgroundColor = ColorProvider.podcastListAlternateBackgroundColor,
                alternateTextColor = ColorProvider.podcastListAlternateTextColor,
                showSubtitle = false
            )
        } else {
            null
        }
    }

    /**
     * Bundle.getInt returns 0 when the key is absent, as on category screens built by
     * createCategoryFragment.
     */
    override val actionBarId: Int?
        get() = arguments?.getInt("actionbarid")

    /**
     * The category title takes precedence over a plain "title" argument.
     */
    override val actionBarTitle: String?
        get() = arguments?.getString("category") ?: arguments?.getString("title")

    override val isActionBarHidden: Boolean
        get() = showLogo

    /**
     * Every library update rebuilds the view model with the default preference from
     * createViewModel.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        createViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starts loading before any view exists, so onCreateView may already find a view model to
        // show.
        Provider.bookLibrary.get()?.let { bookLibrary -> onBookLibraryUpdated(bookLibrary) }

        category?.let { EventLoggingHelper.didOpenCategory(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BooklibraryuiFragmentCompositionBinding.inflate(inflater, container, false)

        // The calculator measures against the recycler view. Its item width with padding becomes
        // the maximum column width, which caps column width and so sets how many columns fit.
        val calculator = BookListItemWidthCalculator(binding!!.booklibraryuiCompositionView, BookListAdapter.ListType.VERTICAL)
        val layoutManager = DynamicColumnsGridLayoutManager(context)
        layoutManager.setMaxColumnWidth(calculator.itemWidthWithPadding)
        layoutManager.setSpanSizeLookup(adapterSpanSizeLookup)
        listViewManager = layoutManager
        listViewAdapter = CompositionListAdapter(inflater, adapterListener, calculator, viewConfiguration(), bookLibraryController.get()?.featuredHeaderViewUpdater)
        // A view model kept by the provider, for example when returning from the back stack, is
        // shown at once instead of the spinner.
        viewModelProvider.viewModel?.let { setContentVisible(it) } ?: setViewVisibility(ViewState.LOADING)
        // A stream stopped by onDestroyView is started again for the recreated view.
        if (viewModelDisposeBag.size() == 0) Provider.bookLibrary.get()?.let { bookLibrary -> onBookLibraryUpdated(bookLibrary) }
        bookListItemWidthCalculator = calculator
        // Attaches the grid manager and adapter built above. Nested scrolling is switched off on
        // the list.
        listView = binding!!.booklibraryuiCompositionView.apply {
            this.layoutManager = listViewManager
            adapter = listViewAdapter
            isNestedScrollingEnabled = false
        }

        if (showLogo) {
            // Runs in the view lifecycle scope, so the collection ends with the view. Each
            // actionBarUpdated emission refreshes the logo header.
            launchWithOuterScope(viewLifecycleOwner.lifecycleScope) {
                bookLibraryController.single.valueOrThrow()
                    .actionBarUpdated
                    .onEach { updateHeader() }
                    .launchIn(this)
            }
        }

        // The retry button on the error overlay restarts loading from the network.
        binding!!.booklibraryuiCompositionLoadingError.booklibraryuiLoadingErrorOverlayRetryButton.setOnClickListener { retryLoadingContent() }

        return binding!!.root
    }

    override fun onDestroy() {
        // Disposing here is final. onDestroyView only clears, so the bags stay usable when the
        // view is recreated.
        viewModelDisposeBag.dispose()
        viewLifecycleDisposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        bookListItemWidthCalculator?.onDestroy()
        bookListItemWidthCalculator = null
        listView = null
        listViewAdapter = null
        listViewManager = null
        binding = null
        // Stops any load while there is no view. The empty bag tells onCreateView to start one
        // again.
        viewModelDisposeBag.clear()
        viewLifecycleDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Records the resolved composition name for error reports. The name can be null when
        // nothing resolves.
        RichieErrorReporting.addBreadcrumb("Composition name: ${compositionName()}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A colour change rebinds every item, so the new colours are applied.
        ColorProvider.colorsUpdated
            .subscribeBy(
                onNext = { listViewAdapter?.notifyDataSetChanged() }
            )
            .disposeIn(viewLifecycleDisposeBag)

        if (showSearchButton) {
            // The as? cast gives null when the view is missing or is not an ImageButton, and every
            // later step is then skipped.
            val searchButton = view.findViewById<View?>(R.id.booklibraryui_action_bar_right_button) as? ImageButton
            searchButton?.setImageResource(R.drawable.booklibraryui_search_button)
            searchButton?.isVisible = true
            searchButton?.contentDescription = getString(R.string.booklibraryui_title_search)
            searchButton?.setOnClickListener {
                onSearchButtonClicked()
            }
        }
    }

    companion object {

        /**
         * Sets no "actionbarid", so the screen loads from the network, treats items as podcasts
         * and hides filters. The book list name is stored only when given, which is what enables
         * category search.
         */
        fun createCategoryFragment(categoryTitle: String, categoryCompositionName: String, bookListNameForSearch: String?): CompositionFragment {
            return CompositionFragment().apply {
                arguments = Bundle().apply {
                    putString("category", categoryTitle)
                    putString("compositionname", categoryCompositionName)
                    bookListNameForSearch?.let { putString("booklistname", it) }
                }
            }
        }

        /**
         * Sets only the tab id. The composition name is taken from app config entry 0.
         */
        fun createFeaturedFragment(): CompositionFragment {
            return CompositionFragment().apply {
                arguments = Bundle().apply {
                    putInt("actionbarid", Tab.FEATURED.id)
                }
            }
        }

        /**
         * Uses the fixed name "_music", so it does not depend on the app config.
         */
        fun createMusicFragment(): CompositionFragment {
            return CompositionFragment().apply {
                arguments = Bundle().apply {
                    putString("compositionname", "_music")
                    putInt("actionbarid", Tab.MUSIC.id)
                }
            }
        }

        /**
         * Sets only the tab id. The composition name is taken from app config entry 1.
         */
        fun createPodcastsFragment(): CompositionFragment {
            return CompositionFragment().apply {
                arguments = Bundle().apply {
                    putInt("actionbarid", Tab.PODCASTS.id)
                }
            }
        }
    }
}
