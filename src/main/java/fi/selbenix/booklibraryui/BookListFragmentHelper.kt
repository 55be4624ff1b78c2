/*
 * Drives a fragment's book grid, its filter selector and a multi-select delete mode. setupView
 * builds the layout manager and adapter, and it chooses a selector controller from the number of
 * filters. onBookListShouldUpdate stores the per-filter book lists. Selector changes, setFilter
 * and list updates all reach the adapter through updateBookListViewForFilter, which can force the
 * ALL list and hide the radio group. Delete mode lives in inDeleteMode and the itemsToDelete set;
 * the adapter queries them through its DeleteDelegate callbacks, and changes are reported to the
 * outer DeleteDelegate. onDestroy drops the views and controllers and ends the color subscription.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.adapters.BookListAdapter.ListType
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.Filter.ALL
import fi.selbenix.booklibraryui.controllers.Filter.AUDIOBOOKS
import fi.selbenix.booklibraryui.controllers.FilterListViewSelectorController
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

class BookListFragmentHelper(
    private val context: Context,
    private val fragment: Fragment,
    private val deleteDelegate: DeleteDelegate? = null,
    private val selectionDidChangeListener: (() -> Unit)? = null,
) : FilterSelector.SelectionListener, BookListAdapter.DeleteDelegate
{
    // This outer listener is optional. When it is absent, the adapter receives no delete delegate
    // at all.
    interface DeleteDelegate {
        fun onDeleteItems(guids: List<Guid>)
        fun onDidUpdateSelection(itemsSelected: Int)
        fun onDidEnterDeleteMode()
        fun onDidExitDeleteMode()
    }

    private val disposeBag = CompositeDisposable()
    // Holds filter and book-list pairs in the order given to onBookListShouldUpdate. setupView and
    // hideFilterSelectorIfNeeded treat index 0 as the unfiltered list.
    private var bookLists: List<Pair<Filter, List<Metadata>>>? = null
    private var bookTypeSelectorController: FilterSelector? = null
    private var listViewAdapter: BookListAdapter? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    // Being a set, select-all adds no duplicates over an existing selection. It is cleared only
    // when delete mode ends.
    private val itemsToDelete: MutableSet<Guid> = mutableSetOf()
    private var segmentedControl: View? = null

    // Only real changes act. Entering just notifies the delegate, while leaving also clears the
    // selection and redraws every row so the selection marks vanish.
    var inDeleteMode = false
        set (value) {
            if (field != value) {
                field = value
                if (value) {
                    deleteDelegate?.onDidEnterDeleteMode()
                } else {
                    itemsToDelete.clear()
                    deleteDelegate?.onDidExitDeleteMode()
                    listViewAdapter?.notifyDataSetChanged()
                }
            }
        }

    fun setupView(
        bookListView: RecyclerView,
        segmentedControl: RadioGroup,
        filters: List<Filter>,
        selectorView: View? = null,
        selectorUuid: UUID? = null,
        selectedFilter: Filter? = null,
    ) {
        val itemWidthCalculator = BookListItemWidthCalculator(
            bookListView,
            ListType.VERTICAL)

        listViewManager = DynamicColumnsGridLayoutManager(context)
            .apply { maxColumnWidth = itemWidthCalculator.itemWidthWithPadding }

        this.segmentedControl = segmentedControl
        listViewAdapter = BookListAdapter(
            LayoutInflater.from(context),
            itemWidthCalculator,
            deleteDelegate = if (deleteDelegate != null) this else null,
            onClick = { metadata ->
                openDetailFragment(fragment, metadata)
            }).apply {
                // If lists arrived before setupView, the first pair's books show at once;
                // otherwise the adapter gets null until onBookListShouldUpdate runs.
                setBooks(bookLists?.get(0)?.second)
            }
        bookListView.apply {
            layoutManager = listViewManager
            adapter = listViewAdapter
            itemAnimator = null
        }
        // More than three filters need selectorView and selectorUuid, and checkNotNull throws
        // otherwise. Exactly one filter hides both controls and leaves the controller null, so
        // getCurrentFilter() returns null. Any other count uses the radio group.
        bookTypeSelectorController = when {
            filters.size > 3 -> {
                checkNotNull(selectorView)
                checkNotNull(selectorUuid)
                segmentedControl.visibility = View.GONE
                selectorView.visibility = View.VISIBLE
                FilterListViewSelectorController(
                    bindingView = selectorView,
                    selectorUuid = selectorUuid
                ).apply {
                    updateView()
                    selectorView.setOnClickListener {
                        showSelectorView(
                            fragment = fragment,
                            filters = filters)
                    }
                }
            }
            filters.size == 1 -> {
                segmentedControl.visibility = View.GONE
                selectorView?.visibility = View.GONE
                null
            }
            else -> {
                segmentedControl.visibility = View.VISIBLE
                selectorView?.visibility = View.GONE
                // The new controller is not assigned yet, so getCurrentFilter here returns the
                // previous setupView's selection, or null on the first call.
                FilterRadioGroupSelectorController(
                    radioGroup = segmentedControl,
                    selectionListener = this,
                    filters = filters,
                    initialSelection = selectedFilter ?: getCurrentFilter())
            }
        }

        // Every row is redrawn whenever colors change, and the subscription lives in disposeBag
        // until onDestroy clears it.
        ColorProvider.colorsUpdated
            .subscribeBy(onNext = {
                listViewAdapter?.notifyDataSetChanged()
            }).disposeIn(disposeBag)
    }

    // region FilterSelector.SelectionListener

    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { "$filter" }
        // A user choice resets the scroll to the top, unlike list refreshes.
        updateBookListViewForFilter(filter = filter, scrollToTop = true)
        selectionDidChangeListener?.invoke()
    }

    // endregion

    // region BookListAdapter.DeleteDelegate

    override fun isInDeleteMode(): Boolean = inDeleteMode

    // The first long press enters delete mode and then selects the item through the toggle below.
    // A long press on an already selected item while in delete mode unselects it.
    override fun onDidLongPressItem(guid: Guid) {
        Log.debug { guid.toString() }
        if (!inDeleteMode) {
            inDeleteMode = true
        }
        onDidSelectItem(guid)
    }

    // This toggles membership. For example, selecting A, then B, then A again leaves {B} and
    // reports 1 to the delegate.
    override fun onDidSelectItem(guid: Guid) {
        Log.debug { guid.toString() }
        if (itemsToDelete.contains(guid)) {
            itemsToDelete.remove(guid)
        } else {
            itemsToDelete.add(guid)
        }
        notifyDidUpdateSelection()
    }

    // Outside delete mode every item reads as unselected, whatever the set holds.
    override fun isItemSelected(guid: Guid): Boolean =
        inDeleteMode && itemsToDelete.contains(guid)

    // endregion

    fun onDestroy() {
        listViewAdapter?.onDestroy()
        // This runs while listViewAdapter is still set, so an active delete mode reports its exit
        // and the refresh still reaches the adapter.
        inDeleteMode = false
        listViewManager = null
        listViewAdapter = null
        segmentedControl = null
        (bookTypeSelectorController as? FilterRadioGroupSelectorController)?.onDestroyView()
        bookTypeSelectorController = null
        disposeBag.clear()
    }

    // This is null before setupView, after onDestroy, or when exactly one filter was set up.
    fun getCurrentFilter() = bookTypeSelectorController?.currentSelection

    fun onBookListShouldUpdate(bookLists: List<Pair<Filter, List<Metadata>>>) {
        // At least two pairs are expected. Without a selector, the current filter falls back to
        // ALL.
        RAssert.assert(bookLists.size >= 2)
        this.bookLists = bookLists
        // There is no scroll reset here, so a refreshed list keeps the user's position.
        updateBookListViewForFilter(
            filter = getCurrentFilter() ?: ALL,
            scrollToTop = false)
    }

    // The filter shown is whatever the controller reports after verifyCurrentFilterSelection. The
    // scroll resets only when the argument is non-null and differs from it; for example,
    // setFilter(AUDIOBOOKS) while ALL stays current reloads ALL and scrolls to the top.
    fun setFilter(filter: Filter? = null) {
        bookTypeSelectorController?.verifyCurrentFilterSelection()
        getCurrentFilter()?.let {
            updateBookListViewForFilter(
                filter = it,
                scrollToTop = filter != null && filter != it)
        }
    }

    fun didPressDeleteButton() {
        if (!inDeleteMode) {
            Log.warn { "Delete button pressed despite not being in edit mode." }
            return
        }
        Log.debug { "" }
        // This only hands the guids over. The selection and delete mode stay until the caller sets
        // inDeleteMode to false, which clears them.
        deleteDelegate?.onDeleteItems(itemsToDelete.toList())
    }

    fun didPressSelectAllButton() {
        if (!inDeleteMode) {
            Log.warn { "Select all button pressed despite not being in edit mode." }
            return
        }
        Log.debug { "" }

        // Every book of the current filter's list joins the selection, and nothing is removed.
        // With no selector controller, getCurrentFilter is null and nothing happens.
        getCurrentFilter()?.let { listForFilter(it)?.let { books ->
            books.forEach {
                itemsToDelete.add(it.guid)
            }
            notifyDidUpdateSelection()
        } }
    }

    // The first pair with an equal filter wins. The result is null when no lists have arrived or
    // no pair matches.
    fun listForFilter(filter: Filter): List<Metadata>? =
        bookLists?.firstOrNull { it.first == filter }?.second

    val selectedItemCount: Int get() = itemsToDelete.size

    private fun notifyDidUpdateSelection() {
        deleteDelegate?.onDidUpdateSelection(itemsToDelete.size)
        listViewAdapter?.notifyDataSetChanged()
    }

    private fun updateBookListViewForFilter(filter: Filter, scrollToTop: Boolean) {
        // When the selector is hidden, the ALL list is shown regardless of the requested filter.
        // The check also sets the radio group's visibility as a side effect.
        val selectedFilter = if (hideFilterSelectorIfNeeded()) ALL else filter
        val books = listForFilter(selectedFilter)
        listViewAdapter?.setBooks(books)
        if (scrollToTop) {
            listViewManager?.scrollToPosition(0)
        }
    }

    /**
     * @return "true" if selector is hidden
     */
    private fun hideFilterSelectorIfNeeded(): Boolean {
        val bookList = bookLists ?: return false
        // This acts only for the default ALL/AUDIOBOOKS pairs on a radio group with a non-empty
        // first list. Otherwise visibility is left as it was and false is returned.
        if (isUsingDefaultFilters() && bookList[0].second.isNotEmpty()) {
            // This is true when every book has text and no audio. For example, [text-only,
            // text-only] gives true, while one text-and-audio book makes it false.
            val onlyTextBooks = bookList[0].second.none { metadata ->
                !(metadata.hasText && !metadata.hasAudio)
            }
            // The loop decides on the first book that is not audio-only. Take [audio-only,
            // text+audio]: the second book is reached, onlyTextBooks is false, so the group is
            // shown and false is returned. If every book is audio-only, the loop ends and the
            // group is hidden below.
            bookList[0].second.forEach {
                when {
                    it.hasAudio && !it.hasText -> {
                        // no-op
                    } // Audio only books do not affect filter selector view
                    onlyTextBooks -> { // all books are text-only
                        segmentedControl?.visibility = View.GONE
                        return true
                    }
                    else -> {
                        segmentedControl?.visibility = View.VISIBLE
                        return false
                    }
                }
            }
            // all books are audio-only
            segmentedControl?.visibility = View.GONE
            return true
        }
        return false
    }

    // The filters are compared in order, so [AUDIOBOOKS, ALL] does not count as the default.
    private fun isUsingDefaultFilters() =
        bookLists?.map { it.first } == bookListFilters &&
        bookTypeSelectorController is FilterRadioGroupSelectorController

    companion object {
        val bookListFilters = listOf(ALL, AUDIOBOOKS)
        /**
         * Builds the two default pairs from one list: ALL gets the whole list and AUDIOBOOKS only
         * books with hasAudiobook, while null yields two empty lists. The result passes
         * onBookListShouldUpdate's size check and matches isUsingDefaultFilters.
         */
        fun bookListFilteredBooks(bookList: List<Metadata>?) = listOf(
            bookListFilters[0] to (bookList ?: emptyList()),
            bookListFilters[1] to (bookList ?: emptyList()).filter{
                it.hasAudiobook
            }
        )
    }
}
