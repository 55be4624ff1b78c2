/*
 * Shows filters as RecyclerView rows and maps each Filter to its display string. setFilters swaps
 * in the whole list of filter-and-count pairs together with the marked filter and redraws the
 * rows. onBindViewHolder then fills one row per pair and wires its tap to the callback given at
 * construction. FilterListViewSelectorController also uses displayName to title its view.
 */
package fi.selbenix.booklibraryui.controllers

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.BooklibraryuiFilterListItemBinding

/**
 * The rows of [FilterSelectorFragment]: each filter with the number of items it gives, the current
 * one marked. A tap reports the filter to [onFilterSelected].
 */
class FilterSelectorListAdapter(
    private val inflater: LayoutInflater,
    private val onFilterSelected: (Filter) -> Unit,
) : RecyclerView.Adapter<FilterSelectorListAdapter.ViewHolder>() {

    class ViewHolder(val binding: BooklibraryuiFilterListItemBinding) : RecyclerView.ViewHolder(binding.root)

    private var filters: List<Pair<Filter, Int>> = emptyList()
    /**
     * ALL until setFilters runs; a filter absent from the list marks no row.
     */
    private var currentSelection: Filter = Filter.ALL

    fun setFilters(filters: List<Pair<Filter, Int>>, currentSelection: Filter) {
        this.filters = filters
        this.currentSelection = currentSelection
        // Redraws every row, since both the list and the marked filter may change in one call.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = filters.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(BooklibraryuiFilterListItemBinding.inflate(inflater, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (filter, count) = filters[position]
        val binding = holder.binding
        binding.booklibraryuiFilterListItemTitle.text = filter.displayName(binding.root.resources)
        binding.booklibraryuiFilterListItemCount.text = count.toString()
        // INVISIBLE keeps the check mark's layout space in rows that are not the current one.
        binding.booklibraryuiFilterListItemCheck.visibility =
            if (filter == currentSelection) View.VISIBLE else View.INVISIBLE
        // A tap only reports the filter; the check mark moves only when setFilters is called
        // again.
        binding.root.setOnClickListener { onFilterSelected(filter) }
    }
}

/** The name of the filter shown to the user. */
fun Filter.displayName(resources: Resources): String = resources.getString(
    when (this) {
        // The when is exhaustive, so a new Filter value must get a string here before the code
        // compiles.
        Filter.ALL -> R.string.booklibraryui_filter_all
        Filter.AUDIOBOOKS -> R.string.booklibraryui_filter_audiobooks
        Filter.EBOOKS -> R.string.booklibraryui_filter_ebooks
        Filter.CURRENTLY_READING -> R.string.booklibraryui_filter_currently_reading
        Filter.COMPLETED -> R.string.booklibraryui_filter_completed
        Filter.DOWNLOADED -> R.string.booklibraryui_filter_downloaded
        Filter.MUSIC -> R.string.booklibraryui_filter_music
        Filter.PLAYLISTS -> R.string.booklibraryui_filter_playlists
        Filter.PODCASTS -> R.string.booklibraryui_filter_podcasts
        Filter.UPCOMING -> R.string.booklibraryui_filter_upcoming
    }
)
