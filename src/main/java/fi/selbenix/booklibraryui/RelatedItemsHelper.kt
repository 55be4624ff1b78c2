package fi.selbenix.booklibraryui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.Related
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Shows a details screen's related content: one titled row of covers per list the
 * [RelatedItemsProcessor] builds from the book's [Related] rows. A tap on a cover is passed on
 * through [bookSelected].
 */
class RelatedItemsHelper {
    private val bookSelectedSubject: PublishSubject<Metadata> = PublishSubject.create()

    /** The related items the user taps. */
    val bookSelected: Observable<Metadata> = bookSelectedSubject

    private var disposable: Disposable? = null
    private val calculators = mutableListOf<BookListItemWidthCalculator>()
    private val adapters = mutableListOf<BookListAdapter>()

    /**
     * Fills [containerView] with the related lists of the items [guids]; [spinnerView] shows while
     * nothing is shown yet. [reload] fetches the recommendations anew (after the metadata was
     * refreshed from the network); otherwise the cached ones are used. Without related content, or
     * when recommendations are not configured, both views are hidden.
     */
    fun populateRelatedContent(
        containerView: ViewGroup,
        spinnerView: View,
        guids: Collection<Guid>,
        related: Collection<Related>,
        reload: Boolean,
    ) {
        disposable?.dispose()
        disposable = null
        if (related.isEmpty()) {
            clear(containerView)
            containerView.isGone = true
            spinnerView.isGone = true
            return
        }
        spinnerView.isVisible = containerView.childCount == 0

        val source = if (reload) RecommendationsSource.NETWORK else RecommendationsSource.DISK
        disposable = Provider.relatedItemsProcessor.single
            .flatMap { processor ->
                processor.value?.process(guids, related, source)
                    ?: Single.error(IllegalStateException("Related items are not configured"))
            }
            .subscribeBy(
                onSuccess = { viewModel ->
                    spinnerView.isGone = true
                    show(containerView, viewModel)
                },
                onError = { error ->
                    Log.warn(error)
                    spinnerView.isGone = true
                    // What is already shown stays; with nothing shown the container is hidden.
                    containerView.isGone = containerView.childCount == 0
                }
            )
    }

    private fun show(containerView: ViewGroup, viewModel: RelatedViewModel) {
        clear(containerView)
        val inflater = LayoutInflater.from(containerView.context)
        viewModel.items.forEach { item ->
            val titleView = inflater.inflate(R.layout.booklibraryui_composition_title, containerView, false)
            titleView.findViewById<TextView>(R.id.booklibraryui_composition_title_text).text = item.displayName
            titleView.findViewById<View>(R.id.booklibraryui_composition_title_show_all).isGone = true
            containerView.addView(titleView)

            val listView = inflater.inflate(R.layout.booklibraryui_composition_book_row, containerView, false) as RecyclerView
            listView.layoutManager = LinearLayoutManager(containerView.context, LinearLayoutManager.HORIZONTAL, false)
            val calculator = BookListItemWidthCalculator(listView, BookListAdapter.ListType.HORIZONTAL)
            val adapter = BookListAdapter(inflater, calculator) { bookSelectedSubject.onNext(it) }
            adapter.setBooks(item.books)
            listView.adapter = adapter
            calculators.add(calculator)
            adapters.add(adapter)
            containerView.addView(listView)
        }
        containerView.isGone = viewModel.items.isEmpty()
    }

    private fun clear(containerView: ViewGroup) {
        adapters.forEach { it.onDestroy() }
        adapters.clear()
        calculators.forEach { it.onDestroy() }
        calculators.clear()
        containerView.removeAllViews()
    }

    /** Stops any pending load and lets go of the lists; the screen's views are going away. */
    fun onDestroyView() {
        disposable?.dispose()
        disposable = null
        adapters.forEach { it.onDestroy() }
        adapters.clear()
        calculators.forEach { it.onDestroy() }
        calculators.clear()
    }
}
