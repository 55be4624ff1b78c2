/*
 * Shows a podcast's items as a grid, built from a title and a list of GUIDs passed in the fragment
 * arguments. On view creation it sets up a grid layout, an adapter and a radio-group filter, then
 * fetches metadata for the GUIDs from the app content provider. When the metadata arrives it
 * caches all items and the audio subset, hides the filter unless text and audio items are mixed,
 * and shows the list for the current filter. Library updates and filter changes repeat these
 * steps. View references and subscriptions are released in onDestroyView.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookListBinding
import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.CompositeDisposable

class PodcastListFragment : ActionBarUpdatingFragment(), FilterSelector.SelectionListener {
    private var listView: RecyclerView? = null
    private var listViewAdapter: BookListAdapter? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var segmentedControl: RadioGroup? = null

    private val disposeBag: CompositeDisposable = CompositeDisposable()
    private val contentProvider: ProviderSingleWrapper<AppContentProvider> = Provider.appContentProvider

    /**
     * Full fetch result; stays null until the first fetch succeeds.
     */
    private var books: List<Metadata>? = null
    /**
     * Items with hasAudio, taken from the same fetch as books.
     */
    private var audiobooks: List<Metadata>? = null

    /**
     * Kept across fetches so a reload keeps the chosen filter; it is reset to ALL when the
     * selector is hidden.
     */
    private var currentFilter: Filter? = null
    private var bookTypeSelectorController: FilterRadioGroupSelectorController? = null

    override val actionBarId: Int? = null
    private var podcastTitle: String? = null

    private var bookGuids: List<Guid>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        podcastTitle = arguments?.getString(PODCAST_TITLE)

        val stringList = arguments?.getStringArrayList(BOOK_GUIDS)
        // Strings for which Guid.newGuid gives null are dropped, so the list can be shorter than
        // the one passed in; with no argument bookGuids stays null.
        bookGuids = stringList?.mapNotNull { Guid.newGuid(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding: BooklibraryuiFragmentBookListBinding =
            BooklibraryuiFragmentBookListBinding.inflate(inflater, container, false)

        val view = binding.booklibraryBookListView.root

        val listviewBookListItemWidthCalculator =
            BookListItemWidthCalculator(view, BookListAdapter.ListType.VERTICAL)
        listViewManager = DynamicColumnsGridLayoutManager(context).apply {
            // Column width follows the item width, so the column count adapts to the view width.
            maxColumnWidth = listviewBookListItemWidthCalculator.itemWidthWithPadding
        }

        listViewAdapter = BookListAdapter(
            LayoutInflater.from(context),
            listviewBookListItemWidthCalculator,
        ) { openDetailFragment(this, it) }

        view.apply {
            layoutManager = listViewManager
            adapter = listViewAdapter
        }

        listView = view

        val segmentedControl = binding.fragmentLibraryBookType.root

        val filterController = FilterRadioGroupSelectorController(
            segmentedControl, this, BookListFragmentHelper.bookListFilters
        )
        bookTypeSelectorController = filterController
        this.segmentedControl = segmentedControl

        // Called after segmentedControl is assigned, because the fetch's success handler sets its
        // visibility.
        updateBooks()

        ColorProvider.colorsUpdated.subscribeBy {
            listViewAdapter?.notifyDataSetChanged()
        }.disposeIn(disposeBag)

        return binding.root
    }

    override fun onDestroyView() {
        listViewManager = null
        listViewAdapter = null
        listView = null
        segmentedControl = null
        bookTypeSelectorController?.onDestroyView()
        bookTypeSelectorController = null
        // disposeBag belongs to the fragment and is reused for the next view, so it is cleared
        // rather than replaced.
        disposeBag.clear()
        super.onDestroyView()
    }

    override val actionBarTitle: String?
        get() = podcastTitle

    /**
     * Any library change refetches the metadata for the same GUIDs.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateBooks()
    }

    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { filter.toString() }
        currentFilter = filter
        setBookType(filter)
    }

    private fun setBookType(filter: Filter) {
        setBooks(
            when (filter) {
                Filter.ALL -> books
                Filter.AUDIOBOOKS -> audiobooks
                else -> null
            }
        )
    }

    private fun setBooks(books: List<Metadata>?) {
        listViewAdapter?.setBooks(books)
        // Each new list starts from the top.
        listViewManager?.scrollToPosition(0)
    }

    /**
     * A null bookGuids becomes an empty request.
     */
    private fun updateBooks() = contentProvider.single
        .flatMap { it.itemMetadata(bookGuids ?: listOf()) }
        .subscribeBy(
            onSuccess = {
                books = it
                audiobooks = it.filter { book -> book.hasAudio }
                val bookLibraryOnlyAudiobooks = books?.all { it.hasAudio && !it.hasText } != false
                val bookLibraryOnlyEbooks = books?.all { it.hasText && !it.hasAudio } != false

                // The type selector is only useful when audiobooks and ebooks are mixed
                when {
                    // An empty result makes both all() checks true, so the selector is hidden. One
                    // audio-only item plus one text-only item makes both false, so it is shown. A
                    // single item with both audio and text also makes both false.
                    bookLibraryOnlyAudiobooks || bookLibraryOnlyEbooks -> {
                        segmentedControl?.visibility = View.GONE
                        // Without this, an earlier AUDIOBOOKS choice would keep hiding the text
                        // items after the selector is gone.
                        currentFilter = Filter.ALL
                    }

                    else -> {
                        segmentedControl?.visibility = View.VISIBLE
                    }
                }
                setBookType(currentFilter ?: Filter.ALL)
            },
        ).disposeIn(disposeBag)

    companion object {

        private const val PODCAST_TITLE = "podcasttitle"
        private const val BOOK_GUIDS = "bookguids"

        // The GUIDs are stored as strings and parsed back in onCreate.
        fun createPodcastListFragment(title: String, guids: List<Guid>): PodcastListFragment {
            return PodcastListFragment().apply {
                arguments = Bundle().apply {
                    putString(PODCAST_TITLE, title)
                    putStringArrayList(BOOK_GUIDS, ArrayList(guids.map { it.toString() }))
                }
            }
        }
    }
}
