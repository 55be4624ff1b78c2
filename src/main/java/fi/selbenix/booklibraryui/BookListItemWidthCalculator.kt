package fi.selbenix.booklibraryui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.adapters.BookListAdapter

/**
 * The width of one book item in [listView], padding included. A horizontal row uses the item width
 * of R.dimen.booklibraryui_book_list_item_width_small; a vertical grid stretches its items so that
 * whole columns of at least that width fill the list's width (updated when the list is resized).
 */
class BookListItemWidthCalculator(
    private var listView: RecyclerView?,
    private val listType: BookListAdapter.ListType,
) {
    private val resources = listView!!.resources
    private val baseItemWidthWithPadding: Int =
        resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_width_small) +
            2 * resources.getDimensionPixelSize(R.dimen.booklibraryui_book_list_item_padding)

    var itemWidthWithPadding: Int = baseItemWidthWithPadding
        private set

    private val layoutChangeListener = View.OnLayoutChangeListener { view, left, _, right, _, oldLeft, _, oldRight, _ ->
        if (right - left != oldRight - oldLeft) {
            updateWidth(view.width - view.paddingLeft - view.paddingRight)
        }
    }

    init {
        if (listType == BookListAdapter.ListType.VERTICAL) {
            listView?.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    private fun updateWidth(availableWidth: Int) {
        if (availableWidth <= 0) return
        val columns = (availableWidth / baseItemWidthWithPadding).coerceAtLeast(1)
        val width = availableWidth / columns
        if (width != itemWidthWithPadding) {
            itemWidthWithPadding = width
            val view = listView ?: return
            // The items are measured again with the new width.
            view.post { view.adapter?.notifyDataSetChanged() }
        }
    }

    /** Stops following the list's size and lets go of the list. */
    fun onDestroy() {
        listView?.removeOnLayoutChangeListener(layoutChangeListener)
        listView = null
    }
}
