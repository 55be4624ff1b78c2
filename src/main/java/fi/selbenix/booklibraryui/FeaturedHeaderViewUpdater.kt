package fi.selbenix.booklibraryui

import android.view.ViewGroup

/**
 * Given by the host to [BookLibraryController.showLibraryInView]; the featured tab's list
 * (adapters.CompositionListAdapter) hands it the list's header view.
 */
interface FeaturedHeaderViewUpdater {
    /**
     * Fills [headerView], the empty container at the top of the featured list, with the host's
     * header (its logo). Called again whenever the action bar is updated.
     */
    fun updateHeaderView(headerView: ViewGroup)
}
