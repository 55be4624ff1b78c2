/*
 * Shows book categories split into groups, with a radio-button segmented control for switching
 * groups and a list whose rows open a category fragment in the current tab. Categories arrive once
 * in onCreate and then as a stream subscribed in onCreateView. Both paths go through
 * updateCategories, which stores the data, settles selectedGroup, shows or rebuilds the segmented
 * control and refreshes the list. View-bound references are nulled and subscriptions cleared in
 * onDestroyView, and the disposable bag is disposed in onDestroy.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BooksInCategories
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.AllBooksCategoryListAdapter
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.controllers.SegmentedControlController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentAllBooksBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiSegmentedControlRadioButtonBinding
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.CompositeDisposable

class AllBooksFragment : ActionBarUpdatingFragment() {
    // data

    private val disposeBag = CompositeDisposable()

    private val bookLibraryCategories: ProviderSingleWrapper<BookLibraryCategories> = Provider.bookLibraryCategories

    private var binding: BooklibraryuiFragmentAllBooksBinding? = null
    private var listView: RecyclerView? = null
    private var listViewAdapter: AllBooksCategoryListAdapter? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var categories: BooksInCategories? = null
    /**
     * Empty means no group chosen yet; it outlives view recreation, so the previous choice can be
     * kept when fresh data arrives.
     */
    private var selectedGroup: String = ""

    private val categoryListIconProvider get() = Provider.categoryListIconProvider.get()
    /**
     * When true, the search button opens a books-only search instead of one over all media kinds.
     */
    private val hideMusic get() = resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_all_books)
    private val showSearchButton get() = resources.getBoolean(R.bool.booklibraryui_all_books_list_is_search)

    // action bar values

    private val actionBarIdValue = R.id.booklibraryui_navigation_all_books
    private val actionBarTitleValue: String? = null

    // open other fragments

    private fun onCategorySelected(category: String) {
        Log.debug { category }
        // The lookup uses the group currently selected; if no categories are stored or the lookup
        // yields null, the tap opens nothing.
        categories?.category(selectedGroup, category)?.let { desc ->
            this.openFragmentInCurrentBookLibraryTab(
                CompositionFragment.createCategoryFragment(
                    category,
                    desc.compositionName,
                    desc.bookListName
                )
            )
        }
    }

    private fun onSearchButtonClicked() {
        val fragment = searchFragment(getString(R.string.booklibraryui_title_search))
        this.openFragmentInCurrentBookLibraryTab(fragment)
    }

    private fun searchFragment(title: String): SearchFragment =
        if (hideMusic) {
            SearchFragment.kindSpecificSearchFragment(
                fragmentTitle = title,
                searchMediaKind = SearchFragment.SearchMediaKind.BOOKS
            )
        } else {
            SearchFragment.kindSpecificSearchFragment(
                fragmentTitle = title,
                searchMediaKind = SearchFragment.SearchMediaKind.ALL
            )
        }

    // category list and segmented control

    private fun updateCategories(categories: BooksInCategories) {
        this.categories = categories
        this.selectedGroup =
            if (selectedGroup.isNotBlank() && categories.groups.size != 1 && categories.groups.contains(selectedGroup)) {
                selectedGroup
            } else {
                categories.groups.firstOrNull().orEmpty()
            }

        // The control is shown only for two or more groups; with one or none it is hidden and the
        // list shows that single group, if any.
        if (categories.groups.size > 1) {
            binding?.booklibrarySegmentedControl?.root?.visibility = View.VISIBLE
            updateSegmentedControl(binding?.booklibrarySegmentedControl?.root, categories)
        } else {
            binding?.booklibrarySegmentedControl?.root?.visibility = View.GONE
        }

        // Data refreshes keep the scroll position; only a user's group switch scrolls to the top.
        updateCategoryList(false)
    }

    private fun updateCategoryList(scrollToTop: Boolean) {
        // Before any categories have arrived there is nothing to show.
        val categories = this.categories ?: return
        listViewAdapter?.setCategories(categories.categories(selectedGroup))
        if (scrollToTop) {
            listViewManager?.scrollToPosition(0)
        }
    }

    private fun updateSegmentedControl(segmentedControl: RadioGroup?, categories: BooksInCategories) {
        segmentedControl ?: return

        // Buttons are rebuilt from scratch on every update so they match the current group list.
        segmentedControl.removeAllViews()
        var selectedButton: RadioButton? = null

        // Each group title becomes one button, added to the radio group and collected in order; 10
        // is only the starting capacity.
        val radioButtons: ArrayList<RadioButton> = categories.groups.fold(ArrayList(10)) { acc, title ->
            val binding = BooklibraryuiSegmentedControlRadioButtonBinding.inflate(layoutInflater, segmentedControl, false)
            val button = binding.root
            button.text = title
            if (this.selectedGroup == title) {
                selectedButton = button
            }
            segmentedControl.addView(button)

            acc.add(button)
            acc
        }

        // This runs only when there are two or more groups, so first() always has an element when
        // no button matched selectedGroup.
        this.segmentedControlController = SegmentedControlController(
            segmentedControlItems = radioButtons,
            selectedSegment = selectedButton ?: radioButtons.first()
        ) { segmentedControlItem ->
            this.selectedGroup = segmentedControlItem.text.toString()
            // Switching groups replaces the list contents, so it jumps back to the first row.
            updateCategoryList(true)
        }
    }

    private var segmentedControlController: SegmentedControlController? = null

    // fragment / view lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No view exists yet, so updateCategories only stores the data; the binding and adapter
        // are null and their calls are skipped. onCreateView then reads the stored data.
        bookLibraryCategories.get {
            updateCategories(it.booksInCategories.value ?: BooksInCategories.empty())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BooklibraryuiFragmentAllBooksBinding.inflate(inflater, container, false)
        this.binding = binding

        // all books list
        listViewManager = LinearLayoutManager(context)

        listViewAdapter = AllBooksCategoryListAdapter(
            categoryInflater = LayoutInflater.from(context),
            categoryListIconProvider = categoryListIconProvider,
            onCategorySelected = { onCategorySelected(it) }
        ).also { adapter ->
            adapter.setCategories(categories?.categories(selectedGroup))
        }

        binding.categoryListView.apply {
            setHasFixedSize(true)
            layoutManager = listViewManager
            adapter = listViewAdapter
        }

        listView = binding.categoryListView
        // Subscribed on each view creation and cleared in onDestroyView, so updates reach only the
        // live view.
        bookLibraryCategories.single.toObservable()
            .flatMap { it.booksInCategories }
            .subscribeBy { updateCategories(it) }
            .disposeIn(disposeBag)

        return binding.root
    }

    override fun onDestroy() {
        // dispose ends the bag for good, which is why it happens only here and onDestroyView uses
        // clear.
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        listView = null
        listViewAdapter = null
        listViewManager = null
        this.binding = null
        segmentedControlController = null
        // clear cancels the view's subscriptions but leaves the bag usable for the next
        // onCreateView.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (showSearchButton) {
            (view.findViewById<View>(R.id.booklibraryui_action_bar_right_button) as? ImageButton)?.let { button ->
                button.setImageResource(R.drawable.booklibraryui_search_button)
                button.visibility = View.VISIBLE
                button.contentDescription = getString(R.string.booklibraryui_title_search)
                button.setOnClickListener { this.onSearchButtonClicked() }
            }
        }

        // A colour change rebinds every visible row; this subscription is in the same bag, so it
        // ends with the view.
        ColorProvider.colorsUpdated.subscribeBy { listViewAdapter?.notifyDataSetChanged() }.disposeIn(disposeBag)
    }

    // action bar

    override val actionBarId get() = actionBarIdValue

    override val actionBarTitle: String?
        get() = actionBarTitleValue

    /**
     * Library updates need no action here because category data comes from its own stream.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
    }
}
