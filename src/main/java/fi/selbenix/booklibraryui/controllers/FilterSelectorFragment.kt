/*
 * Shows a list of library filters, each with the number of books it matches, and records the
 * user's pick for the caller. create stores the filters, a selection UUID and the current filter
 * in the fragment arguments, and onCreate reads them back. The counts come from the shared filter
 * controller and playlist store, applied to the book library whenever it updates. A tap on a row
 * writes the chosen filter into FilterListViewSelectorController.selections under the UUID and
 * pops this fragment off the back stack, so the caller can read its result under that key.
 */
package fi.selbenix.booklibraryui.controllers

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentFilterBinding
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

class FilterSelectorFragment: ActionBarUpdatingFragment() {
    companion object {
        /**
         * Filters are stored as enum ordinals and decoded by position in onCreate, so reordering
         * the Filter entries changes what saved arguments mean.
         */
        fun create(filters: List<Filter>, selectionUuid: UUID, currentSelection: Filter): FilterSelectorFragment {
            val instance = FilterSelectorFragment()
            val arguments = Bundle()
            arguments.putIntArray(KEY_FILTERS, filters.map { it.ordinal }.toIntArray())
            arguments.putSerializable(KEY_SELECTION_UUID, selectionUuid)
            arguments.putInt(KEY_CURRENT_SELECTION, currentSelection.ordinal)
            instance.arguments = arguments
            return instance
        }

        private const val KEY_FILTERS = "filters"
        private const val KEY_CURRENT_SELECTION = "currentselection"
        private const val KEY_SELECTION_UUID = "selectionuuid"
    }

    private val filterController = Provider.libraryFilterController
    private val playlistStore = Provider.playlistStore

    private var listView: RecyclerView? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var listViewAdapter: FilterSelectorListAdapter? = null
    private var filters: List<Filter>? = null
    private var currentSelection: Filter? = null
    private var selectionUuid: UUID? = null
    private val disposeBag = CompositeDisposable()

    /**
     * The result goes into the shared map before the pop, so it is already present when the
     * previous screen returns. A failing pop is only logged, and the selection is kept.
     */
    private fun didSelectFilter(filter: Filter) {
        selectionUuid?.let { selectionUuid ->
            FilterListViewSelectorController.selections[selectionUuid] = filter
        }

        try {
            val fragmentManager = CompatUtils.getCompatFragmentManager(this)
            fragmentManager?.popBackStack()
        } catch (error: Throwable) {
            Log.warn(error)
        }
    }

    override val actionBarId: Int?
        get() = null

    override val actionBarTitle: String?
        get() = context?.resources?.getString(R.string.booklibraryui_title_library)

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Before onCreate has decoded the arguments there are no filters, and nothing is computed.
        val filters = filters ?: return

        // Both providers are awaited together. filterController.apply itself returns a Single,
        // which flatMap unwraps into the per-filter lists.
        val counts = Single.zip(
            filterController.single,
            playlistStore.single,
        ) { filterController, playlistStore ->
            filterController.apply(
                filters,
                bookLibrary,
                playlistStore.value,
            )
        }.flatMap { it }
        counts.subscribeBy(onSuccess = { list ->
            listViewAdapter?.let { adapter ->
                val treated = list.map { (filter, books) ->
                    Pair(filter, books.size)
                }
                // The current filter is passed along with the counts, and ALL is used if none was
                // decoded.
                adapter.setFilters(treated, currentSelection ?: Filter.ALL)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        RAssert.assert(arguments != null)
        filters = arguments?.getIntArray(KEY_FILTERS)?.map { Filter.values()[it] }
        selectionUuid = arguments?.let {
            // From API 33 the typed getSerializable overload is used, and older versions fall back
            // to the deprecated cast form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(KEY_SELECTION_UUID, UUID::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializable(KEY_SELECTION_UUID) as? UUID
            }
        }
        // A missing key or missing arguments yields 0, which selects the first Filter entry.
        currentSelection = Filter.values()[arguments?.getInt(KEY_CURRENT_SELECTION) ?: 0]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentFilterBinding.inflate(inflater, container, false)

        val listView = binding.booklibraryuiFilterList
        listViewManager = LinearLayoutManager(context)
        listViewAdapter = FilterSelectorListAdapter(inflater, { didSelectFilter(it) })
        listView.setHasFixedSize(true)
        listView.layoutManager = listViewManager
        listView.adapter = listViewAdapter
        this.listView = listView


        // If a library is already loaded, the list is filled at once rather than waiting for the
        // next library update.
        Provider.bookLibrary.get()?.let { bookLibrary ->
            onBookLibraryUpdated(bookLibrary)
        }

        // A color change re-binds every row so that the list picks up the new colors.
        ColorProvider.colorsUpdated.subscribeBy {
            listViewAdapter?.notifyDataSetChanged()
        }.disposeIn(disposeBag)

        return binding.root
    }

    /**
     * View references are dropped and the color subscription added in onCreateView is disposed, so
     * a later onCreateView can rebuild and resubscribe.
     */
    override fun onDestroyView() {
        listView = null
        listViewAdapter = null
        listViewManager = null

        disposeBag.clear()
        super.onDestroyView()
    }
}
