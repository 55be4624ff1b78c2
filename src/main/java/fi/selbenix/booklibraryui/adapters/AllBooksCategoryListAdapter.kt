package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.CategoryDescription
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding

/**
 * The category rows of the "All books" screen: icon (when the host gives icons), title and arrow.
 * A tap reports the category's title to [onCategorySelected].
 */
class AllBooksCategoryListAdapter(
    private val categoryInflater: LayoutInflater,
    private val categoryListIconProvider: CategoryListIconProvider?,
    private val onCategorySelected: (String) -> Unit,
) : RecyclerView.Adapter<AllBooksCategoryListAdapter.ViewHolder>() {

    class ViewHolder(val binding: BooklibraryuiCategoryListItemBinding) : RecyclerView.ViewHolder(binding.root)

    private var categories: List<CategoryDescription> = emptyList()

    /** Shows [categories] in their order; null shows none. */
    fun setCategories(categories: List<CategoryDescription>?) {
        this.categories = categories ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(BooklibraryuiCategoryListItemBinding.inflate(categoryInflater, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        val binding = holder.binding

        binding.categoryListItem.text = category.title
        binding.categoryListItem.setTextColor(ColorProvider.categoryListItemColor)
        // Only the first row draws a divider above itself; every row has one below.
        binding.booklibraryuiCategoryListItemTopDivider.visibility = if (position == 0) View.VISIBLE else View.GONE

        val icon = categoryListIconProvider?.iconForCategory(category.iconIdentifier) ?: 0
        if (icon != 0) {
            binding.booklibraryuiCategoryListItemIcon.setImageResource(icon)
            binding.booklibraryuiCategoryListItemIcon.visibility = View.VISIBLE
        } else {
            binding.booklibraryuiCategoryListItemIcon.setImageDrawable(null)
            binding.booklibraryuiCategoryListItemIcon.visibility = View.GONE
        }

        binding.root.setOnClickListener { onCategorySelected(category.title) }
    }
}
