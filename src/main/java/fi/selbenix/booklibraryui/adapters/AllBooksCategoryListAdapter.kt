/*
 * Keeps the category list and has one LinkListItemHelper, built once from the inflater's context
 * and the optional icon provider, draw every row. The helper is told where each row sits in the
 * list so it can draw it as the first, last or only item.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.CategoryDescription
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.LinkListItemHelper
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding

/**
 * The category rows of the "All books" screen, drawn by [LinkListItemHelper]: icon (when the host
 * gives icons), title and arrow. A tap reports the category's title to [onCategorySelected].
 */
class AllBooksCategoryListAdapter(
    private val categoryInflater: LayoutInflater,
    private val categoryListIconProvider: CategoryListIconProvider?,
    private val onCategorySelected: (String) -> Unit,
) : RecyclerView.Adapter<AllBooksCategoryListAdapter.ViewHolder>() {

    class ViewHolder(val binding: BooklibraryuiCategoryListItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Starts empty, so the list shows no rows until setCategories is called.
     */
    private var categories: List<CategoryDescription> = emptyList()
    private val linkListItemHelper = LinkListItemHelper(categoryInflater.context, categoryListIconProvider)

    /** Shows [categories] in their order; null shows none. */
    fun setCategories(categories: List<CategoryDescription>?) {
        this.categories = categories ?: emptyList()
        /**
         * Redraws all rows, since the first, last and only flags of the rows can change with the
         * list's size.
         */
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(BooklibraryuiCategoryListItemBinding.inflate(categoryInflater, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        // The flags come from the position and the list size: with three categories, row 0 is
        // first, row 2 is last and no row is the only one; with one category, row 0 is first, last
        // and the only item.
        linkListItemHelper.updateView(
            holder.itemView.context,
            holder.binding,
            isFirstItem = position == 0,
            isTheOnlyItem = categories.size == 1,
            isLastItem = position == categories.size - 1,
            alwaysShowIcon = false,
            linkTitle = category.title,
            iconIdentifier = category.iconIdentifier,
            onClickListener = onCategorySelected,
        )
    }
}
