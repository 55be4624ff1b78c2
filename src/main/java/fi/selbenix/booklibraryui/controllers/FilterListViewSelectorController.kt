package fi.selbenix.booklibraryui.controllers

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import java.util.UUID

/**
 * The filter selector for more than three filters: [bindingView] shows the chosen filter's name,
 * and [showSelectorView] opens [FilterSelectorFragment], which stores the user's pick in
 * [selections] under [selectorUuid] (read back by [verifyCurrentFilterSelection]).
 */
class FilterListViewSelectorController(
    private val bindingView: View,
    private val selectorUuid: UUID,
) : FilterSelector {
    companion object {
        /** The filter picked for each selector, by the selector's UUID. Kept for the process. */
        val selections: MutableMap<UUID, Filter> = mutableMapOf()
    }

    override var currentSelection: Filter = selections[selectorUuid] ?: Filter.ALL
        private set

    override fun verifyCurrentFilterSelection() {
        currentSelection = selections[selectorUuid] ?: Filter.ALL
        updateView()
    }

    /** Shows the current filter's name in the selector view. */
    fun updateView() {
        val titleView = bindingView.findViewById<TextView?>(R.id.booklibraryui_filter_selector_title)
            ?: bindingView as? TextView
            ?: return
        titleView.text = currentSelection.displayName(bindingView.resources)
    }

    fun showSelectorView(fragment: Fragment, filters: List<Filter>) {
        fragment.openFragmentInCurrentBookLibraryTab(
            FilterSelectorFragment.create(filters, selectorUuid, currentSelection)
        )
    }
}
