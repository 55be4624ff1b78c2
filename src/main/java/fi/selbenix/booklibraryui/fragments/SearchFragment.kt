/*
 * Runs a text search through Provider.searchResultsProvider and shows the matches in a grid whose
 * column width comes from BookListItemWidthCalculator. A search action in the field calls search,
 * which filters the results by the media kind from the arguments, may narrow them to a category's
 * composition, and hands them to showResults on the UI scheduler. The query and the last results
 * live in fields, so a recreated view is refilled from them; only the query text goes into the
 * saved state. searchDisposeBag holds at most the one running search. The UI helpers do nothing
 * while binding is null, so a late result after onDestroyView changes no view.
 */
package fi.selbenix.booklibraryui.fragments

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentSearchBinding
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.fragments.details.openDetailFragment
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * Searches the books service (Provider.searchResultsProvider) and shows the matches as a grid;
 * a tap opens the item's details. The search is limited to one [SearchMediaKind], or to the books
 * of one category.
 */
class SearchFragment : ActionBarUpdatingFragment() {
    /** Which kinds of items a search shows. */
    enum class SearchMediaKind {
        BOOKS,
        ALL,
        MUSIC,
        PODCASTS,
    }

    private val disposeBag = CompositeDisposable()
    /**
     * Cleared at the start of each search so only the latest query can deliver results; cleared in
     * onDestroyView and disposed in onDestroy.
     */
    private val searchDisposeBag = CompositeDisposable()

    private var binding: BooklibraryuiFragmentSearchBinding? = null
    private var listViewAdapter: BookListAdapter? = null
    private var itemWidthCalculator: BookListItemWidthCalculator? = null
    /**
     * null means no search has run or the query was empty; an empty list means a search found
     * nothing, which shows the no-results message.
     */
    private var results: List<Metadata>? = null
    private var query: String? = null

    /**
     * The name must match exactly, so "MUSIC" gives MUSIC but "music" or a missing argument gives
     * ALL.
     */
    private val searchMediaKind: SearchMediaKind
        get() = arguments?.getString(KEY_MEDIA_KIND)?.let { name -> SearchMediaKind.entries.find { it.name == name } }
            ?: SearchMediaKind.ALL

    private val categoryBookListName: String?
        get() = arguments?.getString(KEY_BOOK_LIST_NAME)

    override val actionBarId: Int?
        get() = null

    override val actionBarTitle: String?
        get() = arguments?.getString(KEY_TITLE)

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // The results come from the search service; the library does not change them.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the text comes back from saved state; the results do not, so after recreation the
        // grid starts empty and onResume raises the keyboard.
        query = savedInstanceState?.getString(KEY_QUERY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BooklibraryuiFragmentSearchBinding.inflate(inflater, container, false)
        this.binding = binding

        val listView = binding.booklibraryuiSearchResults
        val calculator = BookListItemWidthCalculator(listView, BookListAdapter.ListType.VERTICAL)
        itemWidthCalculator = calculator
        val adapter = BookListAdapter(inflater, calculator) { openDetailFragment(this, it) }
        listViewAdapter = adapter
        listView.layoutManager = DynamicColumnsGridLayoutManager(context).apply {
            maxColumnWidth = calculator.itemWidthWithPadding
        }
        listView.adapter = adapter
        // Refills the grid from results kept in the field when the view is recreated; null shows
        // nothing.
        adapter.setBooks(results)

        binding.booklibraryuiSearchField.setText(query)
        // Returns true only for a search action, so other editor actions keep their default
        // handling.
        binding.booklibraryuiSearchField.setOnEditorActionListener { textView, actionId, event ->
            val isSearchAction = actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            // The Enter check accepts only ACTION_DOWN, so one key press, which also sends an up
            // event, does not search twice.
            if (isSearchAction) {
                search(textView.text?.toString().orEmpty())
                hideKeyboard(textView)
            }
            isSearchAction
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // A fresh search screen starts with the keyboard up.
        val field = binding?.booklibraryuiSearchField ?: return
        // Only when no results are shown, and only if the field actually took focus.
        if (results == null && field.requestFocus()) {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When the view is already gone, the text read in onDestroyView is saved instead.
        outState.putString(KEY_QUERY, binding?.booklibraryuiSearchField?.text?.toString() ?: query)
    }

    override fun onDestroyView() {
        // Keeps the typed, possibly unsubmitted, text so the recreated field shows it through
        // onCreateView.
        query = binding?.booklibraryuiSearchField?.text?.toString()
        listViewAdapter = null
        itemWidthCalculator?.onDestroy()
        itemWidthCalculator = null
        binding = null
        // A search still running is dropped here and is not restarted when the view comes back.
        searchDisposeBag.clear()
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        searchDisposeBag.dispose()
        disposeBag.dispose()
        super.onDestroy()
    }

    private fun search(text: String) {
        // Trimmed before storing and searching, so "  dune " searches "dune" and "   " counts as
        // empty.
        val query = text.trim()
        this.query = query
        // A new search replaces any running one.
        searchDisposeBag.clear()
        // An empty query shows no results and no message rather than the no-results text.
        if (query.isEmpty()) {
            showResults(null)
            return
        }
        setLoading(true)
        // The media-kind filter runs before the category restriction, so the composition is asked
        // only about the items of the chosen kind. On failure the previous results stay in the
        // grid and only the failure message is added.
        Provider.searchResultsProvider.single
            .flatMap { it.search(query) }
            .flatMap { results -> restrictToCategory(results.filter { matchesMediaKind(it) }) }
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onSuccess = { showResults(it) },
                onError = { error ->
                    Log.warn(error)
                    setLoading(false)
                    showMessage(getString(R.string.booklibraryui_search_failed))
                }
            )
            .disposeIn(searchDisposeBag)
    }

    /**
     * BOOKS excludes items flagged as podcast or music even when their kind is BOOK. MUSIC accepts
     * either the music flag or the ALBUM kind, and PODCASTS looks only at the flag.
     */
    private fun matchesMediaKind(metadata: Metadata): Boolean = when (searchMediaKind) {
        SearchMediaKind.ALL -> true
        SearchMediaKind.BOOKS -> metadata.kind == MediaKind.BOOK && !metadata.isPodcast && !metadata.isMusic
        SearchMediaKind.MUSIC -> metadata.isMusic || metadata.kind == MediaKind.ALBUM
        SearchMediaKind.PODCASTS -> metadata.isPodcast
    }

    /**
     * In a category search only the items of the category's composition ("_<book list name>") are
     * kept.
     */
    private fun restrictToCategory(results: List<Metadata>): Single<List<Metadata>> {
        // Without a book list name, the results pass through unchanged and no composition is
        // fetched.
        val bookListName = categoryBookListName ?: return Single.just(results)
        return Provider.compositionProvider.single
            .flatMap { it.composition("_$bookListName") }
            .map { composition ->
                val guidsInCategory = composition.books(results.map { it.guid }).map { it.guid }.toSet()
                // Filtering results rather than using composition.books keeps the search's own
                // order; the composition only decides membership.
                results.filter { it.guid in guidsInCategory }
            }
    }

    private fun showResults(results: List<Metadata>?) {
        this.results = results
        setLoading(false)
        listViewAdapter?.setBooks(results)
        // A null list clears the message, and an empty list shows the no-results text.
        if (results != null && results.isEmpty()) {
            showMessage(getString(R.string.booklibraryui_search_no_results))
        } else {
            showMessage(null)
        }
    }

    private fun setLoading(isLoading: Boolean) {
        binding?.booklibraryuiSearchLoading?.visibility = if (isLoading) View.VISIBLE else View.GONE
        // Starting to load hides any earlier failure or no-results message; stopping leaves the
        // message to the caller.
        if (isLoading) showMessage(null)
    }

    private fun showMessage(message: String?) {
        val view = binding?.booklibraryuiSearchMessage ?: return
        view.text = message
        view.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    private fun hideKeyboard(view: View) {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        /**
         * Argument and saved-state keys; the factories below are the only writers of the argument
         * keys shown here.
         */
        private const val KEY_TITLE = "title"
        private const val KEY_MEDIA_KIND = "mediakind"
        private const val KEY_BOOK_LIST_NAME = "booklistname"
        private const val KEY_QUERY = "query"

        /** A search of the items of [searchMediaKind], titled [fragmentTitle]. */
        fun kindSpecificSearchFragment(fragmentTitle: String, searchMediaKind: SearchMediaKind): SearchFragment =
            SearchFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_TITLE, fragmentTitle)
                    putString(KEY_MEDIA_KIND, searchMediaKind.name)
                }
            }

        /** A search of the books of the category [category], whose book list is [bookListName]. */
        fun categorySearchFragment(category: String, bookListName: String): SearchFragment =
            SearchFragment().apply {
                arguments = Bundle().apply {
                    putString(KEY_TITLE, category)
                    // A category search always covers every media kind; only the composition
                    // narrows it.
                    putString(KEY_MEDIA_KIND, SearchMediaKind.ALL.name)
                    putString(KEY_BOOK_LIST_NAME, bookListName)
                }
            }
    }
}
