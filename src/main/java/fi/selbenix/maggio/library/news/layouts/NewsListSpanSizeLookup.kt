package fi.selbenix.maggio.library.news.layouts

import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.maggio.library.news.NewsListAdapter

/** The span of each row of a news list: the one [layouter] gives its cell type. */
class NewsListSpanSizeLookup(
    private val adapter: NewsListAdapter,
    private val layouter: NewsListColumnLayouter,
) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int =
        layouter.getSpanSizeForViewType(adapter.getItemViewType(position))
}
