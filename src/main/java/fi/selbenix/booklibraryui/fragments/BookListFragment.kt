/*
 * Shows the books of one list inside a named composition. Setup comes from the arguments Bundle
 * that createFragment writes. onCreate copies the arguments into fields, builds the helper, pushes
 * any already-loaded library through onBookLibraryUpdated and logs a category-opened event. Each
 * library update resolves the composition asynchronously, picks the list's books by identifier,
 * filters them and passes them to the helper. The view lifecycle methods hand view setup, filter
 * application and teardown to that same helper.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookListBinding
import fi.selbenix.booklibraryui.feed.CompositionProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy

/**
 * A fragment that displays a list of books for a collection/category of a composition
 */
class BookListFragment : ActionBarUpdatingFragment() {
    private val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> = Provider.eventLogger

    /**
     * Read from the arguments on every access rather than cached, so it is null until arguments
     * are set; a null name makes onBookLibraryUpdated return without doing anything.
     */
    private val compositionName: String?
        get() = arguments?.getString(KEY_COMPOSITION_NAME)

    private var listIdentifier: String? = null
    private var title: String? = null
    private var parentTitle: String? = null
    private var helper: BookListFragmentHelper? = null
    private val compositionProvider: ProviderSingleWrapper<CompositionProvider> = Provider.compositionProvider

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {

        val compositionName = compositionName ?: return

        compositionProvider.single.flatMap { compositionProvider ->
            compositionProvider.composition(compositionName)
        }.subscribeBy { composition ->
            val books = listIdentifier?.let { composition.bookListBooks(it) } ?: listOf()
            // Results arriving while helper is still null, before onCreate assigns it, are
            // silently dropped.
            helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(books))
        }
    }

    override val actionBarId: Int? = null

    override val actionBarTitle: String?
        get() = title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = context ?: return

        listIdentifier = arguments?.getString(KEY_LIST_IDENTIFIER)
        title = arguments?.getString(KEY_TITLE)
        parentTitle = arguments?.getString(ARG_PARENT_TITLE)

        // Created before the initial update call below, because onBookLibraryUpdated delivers its
        // result to this helper.
        helper = BookListFragmentHelper(context, this)

        // Fires only when a library is already available; otherwise nothing is pushed here, and
        // the list waits for a later onBookLibraryUpdated call.
        Provider.bookLibrary.get()?.let { onBookLibraryUpdated(it) }

        eventLogger.get { logger ->
            logBookCategoryOpened(logger)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val binding = BooklibraryuiFragmentBookListBinding.inflate(inflater, container, false)

        val bookListBinding = binding.booklibraryBookListView
        val bookListTypeBinding = binding.fragmentLibraryBookType

        helper?.setupView(bookListBinding.root, bookListTypeBinding.root, BookListFragmentHelper.bookListFilters)

        return binding.root
    }

    override fun onDestroyView() {
        helper?.onDestroy()

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        helper?.setFilter()
    }

    private fun logBookCategoryOpened(logger: Optional<LibraryEventLogger>) {
        logger.value?.let {
            val event = Event.create("Did open book category")

            event.setAttribute("BookCategory", title)
            // Nulls are dropped, e.g. parentTitle null and title "Fiction" give ["Fiction"], while
            // both set give [parentTitle, title].
            event.setAttribute("BookCategoryPath", listOf(parentTitle, title).filterNotNull())

            it.onEvent(event)
        }
    }

    companion object {

        const val KEY_COMPOSITION_NAME = "compositionname"
        const val KEY_LIST_IDENTIFIER = "listidentifier"
        const val KEY_TITLE = "title"
        const val ARG_PARENT_TITLE = "parenttitle"

        fun createFragment(
            listIdentifier: String?,
            title: String?,
            compositionName: String? = null,
            parentTitle: String?,
        ): BookListFragment {
            val args = Bundle()
                .apply {
                    putString(KEY_LIST_IDENTIFIER, listIdentifier)
                    // A null title falls back to the list identifier, so actionBarTitle and the
                    // logged category then show the identifier.
                    putString(KEY_TITLE, title ?: listIdentifier)
                    putString(KEY_COMPOSITION_NAME, compositionName)
                    putString(ARG_PARENT_TITLE, parentTitle)
                }

            return BookListFragment().apply {
                arguments = args
            }
        }
    }
}
