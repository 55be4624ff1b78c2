/*
 * Shows the library list. The data flows through updateLibrary, which runs on view creation, on
 * each book-library change and on each playlist-store update. It zips the filter controller, the
 * playlist store and the book library, applies every configured filter, and hands the lists to
 * BookListFragmentHelper, which draws the list and the segmented control. deleteDelegate links the
 * helper's selection mode to the delete bar and the back callback; confirmed deletions go to the
 * reading list and the book library. disposeBag lasts from onCreate to onDestroy, while
 * viewDisposeBag holds the current list request and is cleared with the view.
 */
package fi.selbenix.booklibraryui.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentLibraryBinding
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

/**
 * The library tab: the user's reading list and playlists, most recently opened first, narrowed by
 * the filters of R.array.booklibraryui_library_filters. A long press starts selecting items to
 * remove from the library.
 */
class LibraryFragment : ActionBarUpdatingFragment() {
    /**
     * Holds the playlist-store subscription for the fragment's whole life.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Holds only the latest list request; each updateLibrary clears it first.
     */
    private val viewDisposeBag = CompositeDisposable()

    private var binding: BooklibraryuiFragmentLibraryBinding? = null
    private var helper: BookListFragmentHelper? = null
    /**
     * Replaced in onCreate by the filters of the resource array; never empty.
     */
    private var filters: List<Filter> = listOf(Filter.ALL)

    /** Identifies this screen's filter choice in the list selector; kept across recreation. */
    private var selectorUuid: UUID = UUID.randomUUID()

    /**
     * The helper reports deletion requests, selection changes and mode changes to these callbacks.
     */
    private val deleteDelegate = object : BookListFragmentHelper.DeleteDelegate {
        override fun onDeleteItems(guids: List<Guid>) {
            confirmDelete(guids)
        }

        override fun onDidUpdateSelection(itemsSelected: Int) {
            updateSelectedCount(itemsSelected)
        }

        override fun onDidEnterDeleteMode() {
            binding?.booklibraryuiLibraryDeleteBar?.visibility = View.VISIBLE
            // A selection that already exists on entering the mode is counted at once.
            updateSelectedCount(helper?.selectedItemCount ?: 0)
            // The callback is on only in delete mode, so back otherwise acts as usual.
            backPressedCallback.isEnabled = true
        }

        override fun onDidExitDeleteMode() {
            binding?.booklibraryuiLibraryDeleteBar?.visibility = View.GONE
            // Back again leaves the screen.
            backPressedCallback.isEnabled = false
        }
    }

    /** While items are being selected, back leaves the selection instead of the screen. */
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            helper?.inDeleteMode = false
        }
    }

    override val actionBarId: Int?
        get() = Tab.LIBRARY.id

    override val actionBarTitle: String?
        get() = context?.getString(R.string.booklibraryui_title_library)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring the same UUID keeps the selector's stored choice tied to this screen after
        // recreation.
        savedInstanceState?.getString(KEY_SELECTOR_UUID)?.let { selectorUuid = UUID.fromString(it) }

        // Each name must match a Filter entry exactly. Unknown names are logged and dropped, and
        // if none remain only ALL is used, e.g. ["ALL", "BOGUS"] gives [ALL].
        filters = resources.getStringArray(R.array.booklibraryui_library_filters)
            .mapNotNull { name ->
                Filter.entries.find { it.name == name } ?: run {
                    Log.warn { "Unknown library filter: $name" }
                    null
                }
            }
            .ifEmpty { listOf(Filter.ALL) }

        // Created once per fragment and kept across view recreations; its callback refreshes the
        // empty text.
        helper = BookListFragmentHelper(requireContext(), this, deleteDelegate) { updateEmptyView() }
        // Tied to this fragment's lifecycle, so the dispatcher drops the callback when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
        // Playlists made, renamed or deleted (on their own screen, or synced) show at once.
        Provider.playlistStore.single
            .subscribeBy { store -> store.value?.didUpdate?.subscribeBy { updateLibrary() }?.disposeIn(disposeBag) }
            .disposeIn(disposeBag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentLibraryBinding.inflate(inflater, container, false)
        this.binding = binding

        val segmentedControl = binding.booklibraryuiLibraryBookType.root
        // The third segment exists only for a third filter.
        segmentedControl.findViewById<View>(R.id.segmentedControlButtonDownloaded)?.visibility =
            if (filters.size == 3) View.VISIBLE else View.GONE

        // The helper needs the filter list and the selector UUID to match the selector's choice to
        // this screen.
        helper?.setupView(
            bookListView = binding.booklibraryuiLibraryBookList.root,
            segmentedControl = segmentedControl,
            filters = filters,
            selectorView = binding.booklibraryuiLibraryFilterSelector,
            selectorUuid = selectorUuid,
        )

        binding.booklibraryuiLibraryCancelButton.setOnClickListener { helper?.inDeleteMode = false }
        binding.booklibraryuiLibrarySelectAllButton.setOnClickListener { helper?.didPressSelectAllButton() }
        binding.booklibraryuiLibraryDeleteButton.setOnClickListener { helper?.didPressDeleteButton() }

        // First fill of the freshly created view.
        updateLibrary()
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Picks up a filter chosen in the list selector while this screen was in the back stack.
        helper?.setFilter()
        // Redone here because the current filter may have changed.
        updateEmptyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SELECTOR_UUID, selectorUuid.toString())
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        updateLibrary()
    }

    /**
     * The helper lets go of its views before the binding is dropped.
     */
    override fun onDestroyView() {
        helper?.onDestroy()
        viewDisposeBag.clear()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposed, not cleared, since neither bag is used after this point.
        disposeBag.dispose()
        viewDisposeBag.dispose()
        helper = null
        super.onDestroy()
    }

    /** Applies every filter to the library and shows the result of the current one. */
    private fun updateLibrary() {
        // With no view, nothing is drawn; onCreateView calls this again.
        if (binding == null) return
        // Cancels any request still running, so an older result cannot overwrite a newer one.
        viewDisposeBag.clear()
        // The controller returns its own Single, which flatMap unwraps. A missing playlist store
        // passes null. Errors are only logged, so the list keeps what it showed before.
        Single.zip(
            Provider.libraryFilterController.single,
            Provider.playlistStore.single,
            Provider.bookLibrary.single,
        ) { filterController, playlistStore, bookLibrary ->
            filterController.apply(filters, bookLibrary, playlistStore.value)
        }
            .flatMap { it }
            .subscribeBy(
                onSuccess = { bookLists ->
                    helper?.onBookListShouldUpdate(bookLists)
                    updateEmptyView()
                },
                onError = { Log.warn(it) }
            )
            .disposeIn(viewDisposeBag)
    }

    private fun updateEmptyView() {
        val binding = binding ?: return
        val helper = helper ?: return
        // The current filter falls back to ALL when the helper has none.
        val items = helper.listForFilter(helper.getCurrentFilter() ?: Filter.ALL)
        // Nothing is said until the library has been read at least once.
        binding.booklibraryuiLibraryEmpty.visibility = if (items != null && items.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The plural form follows the count, and the delete button is disabled at zero.
     */
    private fun updateSelectedCount(count: Int) {
        binding?.booklibraryuiLibrarySelectedCount?.text =
            resources.getQuantityString(R.plurals.booklibraryui_library_selected_count, count, count)
        binding?.booklibraryuiLibraryDeleteButton?.isEnabled = count > 0
    }

    private fun confirmDelete(guids: List<Guid>) {
        // An empty selection asks nothing.
        if (guids.isEmpty()) return
        val context = context ?: return
        AlertDialog.Builder(context)
            .setMessage(resources.getQuantityString(R.plurals.booklibraryui_library_delete_confirmation, guids.size, guids.size))
            .setPositiveButton(R.string.booklibraryui_library_delete) { _, _ -> deleteItems(guids) }
            .setNegativeButton(R.string.booklibraryui_library_cancel, null)
            .show()
    }

    /** Takes the items off the reading list and deletes their downloads; the list then redraws. */
    private fun deleteItems(guids: List<Guid>) {
        // Reading list first, then the downloads. If either provider is not yet set, that part is
        // skipped. Selection mode ends either way.
        Log.debug { "Deleting ${guids.size} items" }
        Provider.readingListController.get()?.remove(guids)
        Provider.bookLibrary.get()?.delete(guids)
        helper?.inDeleteMode = false
    }

    companion object {
        private const val KEY_SELECTOR_UUID = "selectoruuid"
    }
}
