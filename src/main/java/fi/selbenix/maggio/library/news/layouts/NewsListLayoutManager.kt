package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The grid of a news list, with as many columns as [layouter] gives; the column count is read
 * again at each layout, so it follows width changes (e.g. rotation).
 */
class NewsListLayoutManager(
    context: Context,
    private val layouter: NewsListColumnLayouter,
) : GridLayoutManager(context, layouter.getSpanCount().coerceAtLeast(1)) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val spans = layouter.getSpanCount().coerceAtLeast(1)
        if (spans != spanCount) {
            spanCount = spans
        }
        super.onLayoutChildren(recycler, state)
    }
}
