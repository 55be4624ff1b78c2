/*
 * Lays out the news list as a single column. Span count and every span size are fixed at 1, and
 * each section's items pass to createListItems unchanged. View types depend only on layout style
 * and image position, never on width. Width matters in two places: below 600 it decides whether
 * non-full-width cells get side margins and whether small items use full-width images, the latter
 * also needing the configuration flag. The companion computes a 15% side padding for widths above
 * 600 dp.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View
import com.foreignpolicy.android.R
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType.FULL_WIDTH_TEXT
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType.SMALL_LIST
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle.BIG
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle.OVERLAY
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle.SMALL
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle.SMALL_GROUP_ITEM

class NewsListSingleColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int,
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration,
) : NewsListColumnLayouter {
    companion object {
        /**
         * Returns the horizontal padding in dp units.
         *
         * @param width The current width of the view
         * @return The horizontal padding in dp
         */
        fun padding(width: Int): Int {
            return if (width > MAX_WIDTH_DP) {
                return (0.15f * width).toInt()
            } else {
                0
            }
        }

        /**
         * Returns the horizontal padding in pixels units
         *
         * @param context: Context used for unit conversion
         * @param widthInPixels: The current view width in pixels
         * @return The horizontal padding in pixels
         */
        fun paddingInPixels(context: Context, widthInPixels: Int): Int {
            val width = Helpers.convertPixelsToDp(context, widthInPixels.toFloat())
            return if (width > MAX_WIDTH_DP) {
                (widthInPixels.toFloat() * 0.15f).toInt()
            } else {
                0
            }
        }

        const val MAX_WIDTH_DP = 600
    }

    override fun createListItems(sections: List<NewsItem>?, newestArticleDate: String?) =
        createListItems(sections, newestArticleDate, showMainSectionHeader = newsListDisplayConfiguration.showSectionTitles) { it }

    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle) = false

    override fun getSpanSizeForViewType(viewTypeOrdinal: Int) = 1

    override fun getSpanCount() = 1

    /**
     * Small items get inner padding equal to the horizontal padding only when full-width small
     * images apply.
     */
    override fun getInnerPaddingForSmallItems() = if (useFullWidthImagesForSmallItems) {
        horizontalPadding()
    } else {
        0
    }

    /**
     * On widths below 600, cells that are not full width get the horizontal padding on both sides.
     * The exception is SMALL_TOP_IMAGE while full-width small images apply. Every other case gets
     * only the bottom group spacing.
     */
    override fun getCellMargins(cellView: View, viewType: NewsListAdapter.ViewType, position: Int, count: Int): Rect {
        val fullWidthSmallLeft = useFullWidthImagesForSmallItems && viewType == NewsListAdapter.ViewType.SMALL_TOP_IMAGE
        val isSmallScreen = availableWidth() < MAX_WIDTH_DP

        return if (!viewType.isFullWidthCellViewType() && isSmallScreen && !fullWidthSmallLeft) {
            val mh = horizontalPadding()
            Rect(mh, 0, mh, 0)
        } else {
            val spacing = additionalSpacingBetweenViewGroups(viewType.ordinal, position, count, context)
            Rect(0, 0, 0, spacing)
        }
    }

    override fun horizontalPaddingForSeparator(viewTypeOrdinal: Int) = if (viewTypeOrdinal == FULL_WIDTH_TEXT.ordinal) horizontalPadding() else 0

    /**
     * Needs only this cell and the next to match, and ignores the one after; the multi-column
     * layouter requires all three.
     */
    override fun viewTypeNeedsBottomDivider(viewTypeOrdinal: Int, nextViewTypeOrdinal: Int, afterNextViewTypeOrdinal: Int) = (
        viewTypeOrdinal == SMALL_LIST.ordinal &&
            nextViewTypeOrdinal == SMALL_LIST.ordinal
        ) ||
        (
            viewTypeOrdinal == FULL_WIDTH_TEXT.ordinal &&
                nextViewTypeOrdinal == FULL_WIDTH_TEXT.ordinal
            )

    /**
     * Styles not matched here fall back to SMALL_TOP_IMAGE, where the multi-column layouter uses
     * TOP_IMAGE.
     */
    override fun getViewTypeForArticle(article: NewsArticle): NewsListAdapter.ViewType = when (article.listLayoutStyleType) {
        BIG -> article.listImageUrl.isNullOrEmpty().let {
            if (it) {
                NewsListAdapter.ViewType.BIG_TEXT_ONLY
            } else {
                NewsListAdapter.ViewType.TOP_IMAGE
            }
        }
        OVERLAY -> NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY
        SMALL_GROUP_ITEM -> NewsListAdapter.ViewType.SMALL_LIST
        SMALL -> when (article.imagePosition) {
            NewsArticle.ImagePosition.TOP, NewsArticle.ImagePosition.NONE -> NewsListAdapter.ViewType.SMALL_TOP_IMAGE
            NewsArticle.ImagePosition.LEFT, NewsArticle.ImagePosition.RIGHT -> NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE
        }
        NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> NewsListAdapter.ViewType.FULL_WIDTH_TEXT
        else -> NewsListAdapter.ViewType.SMALL_TOP_IMAGE
    }

    override fun horizontalPadding(): Int = context.resources.getDimension(R.dimen.m_list_news_horizontal_margin).toInt()

    /**
     * The getter runs on every access, so the result follows both the current width and the
     * current configuration.
     */
    private val useFullWidthImagesForSmallItems: Boolean
        get() = newsListDisplayConfiguration.displayFullWidthImagesInSmallItemsSingleColumn && availableWidth() < MAX_WIDTH_DP
}
