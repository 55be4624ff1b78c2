package fi.selbenix.maggio.library.news.layouts

import android.graphics.Rect
import android.view.View
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter

/**
 * How a news list is laid out in columns: which rows the feed's items make, the cell type of each
 * article, the span of each cell type, and the margins, paddings and dividers of the cells.
 */
interface NewsListColumnLayouter {
    /** The rows of the list for [sections] (the feed's items), headed by [newestArticleDate]. */
    fun createListItems(sections: List<NewsItem>?, newestArticleDate: String?): List<NewsListAdapter.NewsListItem>

    fun getSpanSizeForViewType(viewTypeOrdinal: Int): Int

    fun getSpanCount(): Int

    fun getInnerPaddingForSmallItems(): Int

    /** The margins (pixels) of [cellView], a cell of [viewType] at adapter [position] of [count] rows. */
    fun getCellMargins(cellView: View, viewType: NewsListAdapter.ViewType, position: Int, count: Int): Rect

    /** Whether a placeholder image is shown for [article] while it has no image of its own. */
    fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean

    fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType

    fun viewTypeNeedsBottomDivider(viewTypeOrdinal: Int, nextViewTypeOrdinal: Int, afterNextViewTypeOrdinal: Int): Boolean

    /** The inset (pixels) of the divider below a cell of [viewTypeOrdinal] from both sides. */
    fun horizontalPaddingForSeparator(viewTypeOrdinal: Int): Int

    /** The horizontal padding (pixels) of the list's cells. */
    fun horizontalPadding(): Int
}

/** Whether cells of this type span the whole width of the list. */
fun NewsListAdapter.ViewType.isFullWidthCellViewType(): Boolean = isFullWidthCellViewType(this)
