/*
 * Decorates a news list's cells in two passes that must agree. getItemOffsets sets each cell's
 * outer rect to the layouter's margins, plus a strip for the divider when one is needed. onDraw
 * then fills the area between those outer bounds and the child with the cell type's colour, and
 * paints the divider into the reserved strip. Both passes ask needsDivider, which looks at the
 * cell's type and the two types after it, so a strip is reserved exactly where a divider is drawn.
 */
package fi.selbenix.maggio.library.news.layouts

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.news.NewsListAdapter

/**
 * The spacing of a news list's cells: each cell gets the margins [layouter] gives it, the space
 * around it is painted in [spacingColor] of its cell type, and [divider] is drawn below cells that
 * [layouter] says need one.
 */
class NewsListSpacingItemDecoration(
    private val layouter: NewsListColumnLayouter,
    private val divider: Drawable,
    private val spacingColor: (viewTypeOrdinal: Int) -> Int,
) : RecyclerView.ItemDecoration() {
    /**
     * Reused for every child and frame, so onDraw creates no objects per child.
     */
    private val paint = Paint()
    private val bounds = Rect()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val adapter = parent.adapter
        // A view that is being removed, or a list with no adapter, gets no offsets at all.
        if (position == RecyclerView.NO_POSITION || adapter == null) {
            outRect.setEmpty()
            return
        }
        // The adapter's view type is used as an ordinal into ViewType.entries, so the adapter must
        // return ordinals of that enum.
        val viewType = NewsListAdapter.ViewType.entries[adapter.getItemViewType(position)]
        outRect.set(layouter.getCellMargins(view, viewType, position, adapter.itemCount))
        if (needsDivider(adapter, position)) {
            // Extends the bottom margin by the divider's height; a drawable with no intrinsic
            // height (-1) adds nothing.
            outRect.bottom += divider.intrinsicHeight.coerceAtLeast(0)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val viewTypeOrdinal = adapter.getItemViewType(position)

            // The bounds include the decoration offsets and the layout margins, that is, the whole
            // outer rect set in getItemOffsets.
            parent.getDecoratedBoundsWithMargins(child, bounds)
            paint.color = spacingColor(viewTypeOrdinal)
            // The cell's own area is left to the cell; only the margins around it are painted.
            canvas.drawRect(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), child.top.toFloat(), paint)
            canvas.drawRect(bounds.left.toFloat(), child.bottom.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), paint)
            canvas.drawRect(bounds.left.toFloat(), child.top.toFloat(), child.left.toFloat(), child.bottom.toFloat(), paint)
            canvas.drawRect(child.right.toFloat(), child.top.toFloat(), bounds.right.toFloat(), child.bottom.toFloat(), paint)

            if (needsDivider(adapter, position)) {
                val inset = layouter.horizontalPaddingForSeparator(viewTypeOrdinal)
                // The divider takes the last intrinsicHeight pixels of the bounds, the strip added
                // in getItemOffsets. For example, with inset 16 and a child spanning x 0 to 360,
                // it is drawn from 16 to 344.
                val top = bounds.bottom - divider.intrinsicHeight.coerceAtLeast(0)
                divider.setBounds(child.left + inset, top, child.right - inset, bounds.bottom)
                divider.draw(canvas)
            }
        }
    }

    private fun needsDivider(adapter: RecyclerView.Adapter<*>, position: Int): Boolean {
        val count = adapter.itemCount
        // Positions past the end report -1, so for the last of 10 rows the layouter receives (type
        // of 9, -1, -1) and can tell that no row follows.
        fun typeAt(index: Int) = if (index < count) adapter.getItemViewType(index) else -1
        return layouter.viewTypeNeedsBottomDivider(typeAt(position), typeAt(position + 1), typeAt(position + 2))
    }
}
