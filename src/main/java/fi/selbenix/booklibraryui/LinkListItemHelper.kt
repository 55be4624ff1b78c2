/*
 * Binds one row of a category link list in a RecyclerView. The font, the colors and the
 * top-divider margin are read once when the helper is built. updateView then sets the dividers and
 * margin by position, styles the title, and gives the row a selectable background and a click
 * handler. Finally it shows or hides the icon through setIcon.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBinding

class LinkListItemHelper(
    context: Context,
    private val categoryListIconProvider: CategoryListIconProvider?
) {
    private val fontProvider = Provider.fontProvider
    private val colorProvider = Provider.colorProvider
    private val itemFont = fontProvider.categoryListItemFont ?: Typeface.DEFAULT
    private val topDividerMargin =
        context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_divider_top_margin)

    fun updateView(
        context: Context,
        binding: BooklibraryuiCategoryListItemBinding,
        isFirstItem: Boolean,
        isTheOnlyItem: Boolean,
        isLastItem: Boolean,
        alwaysShowIcon: Boolean,
        linkTitle: String,
        iconIdentifier: String?,
        onClickListener: (url: String) -> Unit
    ) {
        // The cast throws unless the row sits in a RecyclerView. Rows are recycled, so each branch
        // sets both the divider visibility and the top margin.
        val layoutParams = binding.root.layoutParams as RecyclerView.LayoutParams
        if (isFirstItem) {
            binding.booklibraryuiCategoryListItemTopDivider.visibility = View.VISIBLE
            // A first item gets the top margin only if it is also the only item.
            if (isTheOnlyItem) {
                layoutParams.topMargin = topDividerMargin
            } else {
                layoutParams.topMargin = 0
            }
        } else {
            binding.booklibraryuiCategoryListItemTopDivider.visibility = View.GONE
            layoutParams.topMargin = 0
        }
        binding.categoryListItem.text = linkTitle
        binding.categoryListItem.setTextColor(colorProvider.categoryListItemColor)
        binding.categoryListItem.typeface = itemFont
        binding.categoryListItemArrow.visibility = View.VISIBLE
        binding.root.isClickable = true
        binding.root.isFocusable = true
        val outValue = TypedValue()
        context.theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            outValue,
            true
        )
        binding.root.setBackgroundResource(outValue.resourceId)
        // The callback receives linkTitle as its argument.
        binding.root.setOnClickListener { onClickListener(linkTitle) }
        if (isLastItem) {
            binding.booklibraryuiCategoryListItemDivider.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the bottom divider's space, so rows that are not last still reserve
            // it.
            binding.booklibraryuiCategoryListItemDivider.visibility = View.INVISIBLE
        }

        setIcon(binding, alwaysShowIcon, iconIdentifier)
    }

    private fun setIcon(
        viewBinding: BooklibraryuiCategoryListItemBinding,
        alwaysShowIcon: Boolean,
        iconIdentifier: String?,
    ) {
        fun hideIcon() {
            viewBinding.booklibraryuiCategoryListItemIcon.visibility = View.GONE
        }

        val iconProvider = categoryListIconProvider
        // Without an icon provider, the icon is hidden whatever the other arguments say.
        if (iconProvider == null) {
            hideIcon()
            return
        }
        // Equivalent to iconIdentifier != null || alwaysShowIcon. For a null identifier with
        // alwaysShowIcon true, iconForCategory is called with null.
        val showCategoryIcon = ((alwaysShowIcon && iconIdentifier == null) || (iconIdentifier != null))

        if (showCategoryIcon) {
            viewBinding.booklibraryuiCategoryListItemIcon.visibility = View.VISIBLE
            viewBinding.booklibraryuiCategoryListItemIcon.setImageResource(
                iconProvider.iconForCategory(iconIdentifier)
            )
        } else {
            hideIcon()
        }
    }
}
