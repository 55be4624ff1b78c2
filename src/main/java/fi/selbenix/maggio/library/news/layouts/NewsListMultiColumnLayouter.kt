/*
 * Lays out the news list as a grid of one or two columns and derives all its decisions from the
 * current width. availableWidth is read on every call, so results follow the width at the moment
 * of asking. Width sets the span count, the gutter and side padding, which view type each article
 * gets, and the cell margins for each span. Each section is reordered by
 * rearrangeArticlesInSection before the list is built. That method runs three passes in order:
 * transpose group items into column order, move pairable small articles together, then put the
 * image-bearing article of an unpairable pair on the left.
 */
package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsItem.NewsItemType.ARTICLE
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType.FULL_WIDTH_TEXT
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType.SMALL_LIST
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle.BIG
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle.OVERLAY
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle.SMALL
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle.SMALL_GROUP_ITEM
import kotlin.math.floor
import kotlin.math.min

class NewsListMultiColumnLayouter(
    private val context: Context,
    private val availableWidth: () -> Int,
    private val newsListDisplayConfiguration: NewsListDisplayConfiguration,
) : NewsListColumnLayouter {
    override fun createListItems(sections: List<NewsItem>?, newestArticleDate: String?) =
        createListItems(sections, newestArticleDate, newsListDisplayConfiguration.showSectionTitles, ::rearrangeArticlesInSection)

    /**
     * Full-width view types take every span. An ordinal outside ViewType.values() throws, and the
     * item then falls back to a span of 1.
     */
    override fun getSpanSizeForViewType(viewTypeOrdinal: Int): Int = try {
        if (NewsListAdapter.ViewType.values()[viewTypeOrdinal].isFullWidthCellViewType()) getSpanCount() else 1
    } catch (e: Exception) {
        1
    }

    /**
     * Widths of 320 or less give one span, so full-width types also span just 1 there.
     */
    override fun getSpanCount(): Int = if (isSuperCompact()) 1 else 2

    override fun getInnerPaddingForSmallItems(): Int = 0

    /**
     * Full-width cells get only a bottom spacing. Other cells get the outer padding on their outer
     * edge and half the gutter on their inner edge, so two neighbouring cells together leave one
     * full gutter. At width 400 the gutter is 20, so each inner edge gets 10 dp converted to
     * pixels. The layoutParams cast assumes the view sits in a GridLayoutManager.
     */
    override fun getCellMargins(cellView: View, viewType: NewsListAdapter.ViewType, position: Int, count: Int): Rect {
        val params = cellView.layoutParams as GridLayoutManager.LayoutParams

        if (viewType.isFullWidthCellViewType()) {
            val spacing = additionalSpacingBetweenViewGroups(viewType.ordinal, position, count, context)
            return Rect(0, 0, 0, spacing)
        }

        val pad = horizontalPadding()
        val gutter = Helpers.convertDpToPixels(context, gutterWidth() / 2).toInt()

        // Only spans 0 and 1 exist in this grid; any other span index gets an empty Rect.
        return when (params.spanIndex) {
            0 -> Rect(pad, 0, gutter, 0)
            1 -> Rect(gutter, 0, pad, 0)
            else -> Rect()
        }
    }

    override fun articleIsSuitableForPlaceholderImage(article: NewsArticle): Boolean = article.listLayoutStyleType == SMALL

    private fun isCompact(): Boolean = availableWidth() <= 500

    private fun isSuperCompact(): Boolean = availableWidth() <= 320

    private fun isSuperwide(): Boolean = availableWidth() > 900

    /**
     * The gutter is 20 at widths up to 500 and 32 above; getCellMargins halves it for each side.
     */
    private fun gutterWidth(): Float = floor(if (isCompact()) 20.0 else 32.0).toFloat()

    /**
     * For BIG, a null or empty image URL always gives text only. Above width 900, a null title or
     * one over 50 characters gets the reduced-width top image, and other titles get the right-half
     * image. At 900 or less the result is a top image.
     */
    override fun getViewTypeForArticle(article: NewsArticle) = when (article.listLayoutStyleType) {
        BIG -> article.listImageUrl.isNullOrEmpty().let {
            when {
                it -> NewsListAdapter.ViewType.BIG_TEXT_ONLY
                isSuperwide() && titleRequiresSingleColumn(article.title) -> NewsListAdapter.ViewType.TOP_IMAGE_REDUCED_WIDTH
                isSuperwide() -> NewsListAdapter.ViewType.BIG_RIGHT_HALF_IMAGE
                else -> NewsListAdapter.ViewType.TOP_IMAGE
            }
        }
        SMALL -> when (article.imagePosition) {
            NewsArticle.ImagePosition.TOP, NewsArticle.ImagePosition.NONE -> NewsListAdapter.ViewType.SMALL_TOP_IMAGE
            NewsArticle.ImagePosition.LEFT, NewsArticle.ImagePosition.RIGHT -> NewsListAdapter.ViewType.SMALL_LEFT_RIGHT_IMAGE
        }
        // OVERLAY puts the image on top at widths up to 500 and on the right above that.
        OVERLAY -> if (isCompact()) {
            NewsListAdapter.ViewType.TOP_IMAGE_OVERLAY
        } else {
            NewsListAdapter.ViewType.RIGHT_IMAGE_OVERLAY
        }
        SMALL_GROUP_ITEM -> NewsListAdapter.ViewType.SMALL_LIST
        NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> NewsListAdapter.ViewType.FULL_WIDTH_TEXT
        else -> NewsListAdapter.ViewType.TOP_IMAGE
    }

    /**
     * A divider is drawn below a cell only when it and the next two cells are all SMALL_LIST, or
     * all FULL_WIDTH_TEXT.
     */
    override fun viewTypeNeedsBottomDivider(
        viewTypeOrdinal: Int,
        nextViewTypeOrdinal: Int,
        afterNextViewTypeOrdinal: Int,
    ) = (
        viewTypeOrdinal == SMALL_LIST.ordinal &&
            nextViewTypeOrdinal == SMALL_LIST.ordinal &&
            afterNextViewTypeOrdinal == SMALL_LIST.ordinal
        ) ||
        (
            viewTypeOrdinal == FULL_WIDTH_TEXT.ordinal &&
                nextViewTypeOrdinal == FULL_WIDTH_TEXT.ordinal &&
                afterNextViewTypeOrdinal == FULL_WIDTH_TEXT.ordinal
            )

    override fun horizontalPaddingForSeparator(viewTypeOrdinal: Int) = if (viewTypeOrdinal == FULL_WIDTH_TEXT.ordinal) {
        horizontalPadding()
    } else {
        0
    }

    override fun horizontalPadding(): Int = Helpers.convertDpToPixels(context, horizontalPaddingDP()).toInt()

    /**
     * Content width is capped at 840. Up to 840 plus two gutters, the padding equals the gutter;
     * beyond that, the excess splits evenly. At width 1000 (gutter 32) the limit is 904, so
     * padding is (1000 − 840) / 2 = 80. At width 880 it stays 32.
     */
    fun horizontalPaddingDP(): Float {
        val gutterWidth = gutterWidth()
        val availableWidth = availableWidth()
        val maxWidth = 840
        return if (availableWidth.toFloat() <= gutterWidth * 2 + maxWidth) {
            gutterWidth
        } else {
            (availableWidth - maxWidth) / 2f
        }
    }

    /**
     * Reorders the items of a section for the two-column layout: small group items are transposed
     * into column order, small articles are moved so that adjacent ones are pairable, and in an
     * unpairable pair of small articles the one with an image is moved to the left.
     */
    fun rearrangeArticlesInSection(section: NewsItemSection): NewsItemSection {
        // The input items are copied into a new list, so section.items is left unchanged. Grouping
        // runs before swapping, so swapping sees pairs that grouping has already made pairable.
        val sectionItems = transposeArticlesInItemsList(section.items.toMutableList())
        groupSimilarSmallArticlesToBeAdjacent(sectionItems)
        swapSmallArticlesIfLeftmostCanHaveImage(sectionItems)
        return NewsItemSection(section.title, sectionItems)
    }

    /**
     * See javadoc for [rearrangeArticlesInSection].
     */
    private fun swapSmallArticlesIfLeftmostCanHaveImage(sectionItems: MutableList<NewsItem>) {
        var index = 0
        // Walks the list, treating adjacent SMALL articles as a left/right pair. Non-SMALL items
        // move the index by one, and a pairable pair is skipped as a unit.
        while (index < sectionItems.size - 1) {
            fun articleAt(index: Int) = sectionItems[index] as? NewsArticle

            val item = articleAt(index)
            if (item?.listLayoutStyleType != SMALL) {
                index++
                continue
            }

            val leftmostArticle = item!!
            val rightmostArticle = articleAt(index + 1)
            if (rightmostArticle == null) {
                index++
                continue
            }

            if (rightmostArticle.listLayoutStyleType != SMALL) {
                index++
                continue
            }

            if (articlesArePairable(leftmostArticle, rightmostArticle)) {
                // This pair is covered.
                index++
                index++
                continue
            }
            // Order is kept unless the left article has no image URL and the right one has. For
            // example, [S(no image), S(image)] becomes [S(image), S(no image)].
            if (leftmostArticle.listImageUrl != null || rightmostArticle.listImageUrl == null) {
                // We won't be swapping this one.
                index++
                continue
            }

            // Swap the two items.
            sectionItems[index] = rightmostArticle
            // After a swap the index jumps three places, so the item following the pair is not
            // considered as the left of a new pair.
            sectionItems[index + 1] = leftmostArticle

            // Skip this pair and the item after it.
            index++
            index++
            index++
        }
    }

    /**
     * See javadoc for [rearrangeArticlesInSection].
     */
    private fun groupSimilarSmallArticlesToBeAdjacent(sectionItems: MutableList<NewsItem>) {
        var index = 0
        // Needs at least three items ahead, so lists shorter than three are not changed. The loop
        // only reacts to an unpairable adjacent pair of SMALL articles.
        while (index < sectionItems.size - 2) {
            val firstArticle = sectionItems[index] as? NewsArticle
            if (firstArticle?.listLayoutStyleType != SMALL) {
                index++
                continue
            }
            var secondArticle = sectionItems[index + 1] as? NewsArticle
            if (secondArticle?.listLayoutStyleType != SMALL) {
                index++
                continue
            }
            // The `!= SMALL` checks above rule out null here, so the `!!` cannot fail.
            if (articlesArePairable(firstArticle!!, secondArticle!!)) {
                // This article is covered.
                index++
                continue
            }

            // Eligible for search. Check the next-next one.
            val thirdArticle = (sectionItems[index + 2] as? NewsArticle)?.takeIf { it.listLayoutStyleType == SMALL }
            if (thirdArticle == null) {
                index++
                continue
            }
            // [A(image), B(none), C(image)] becomes [A, C, B], and the index moves to B, which is
            // then checked against what follows.
            if (articlesArePairable(firstArticle, thirdArticle)) {
                // This one is good, swap things.
                sectionItems[index + 1] = thirdArticle
                sectionItems[index + 2] = secondArticle
                index++
                index++
                continue
            }

            // Check the next-next-next one.
            if (index < sectionItems.size - 3) {
                val fourthArticle = (sectionItems[index + 3] as? NewsArticle)?.takeIf { it.listLayoutStyleType == SMALL }
                if (fourthArticle != null && articlesArePairable(firstArticle, fourthArticle)) {
                    sectionItems[index + 1] = fourthArticle
                    sectionItems[index + 2] = secondArticle
                    sectionItems[index + 3] = thirdArticle
                    index++
                    index++
                }
            }
            index++
        }
    }

    private fun articlesArePairable(firstArticle: NewsArticle, secondArticle: NewsArticle): Boolean {
        // Two articles are pairable when both are SMALL and either both or neither have a non-null
        // listImageUrl.
        val sameImageSituation = (firstArticle.listImageUrl != null) == (secondArticle.listImageUrl != null)
        val canMoveConsideringTypes = firstArticle.listLayoutStyleType == SMALL && secondArticle.listLayoutStyleType == SMALL
        return sameImageSituation && canMoveConsideringTypes
    }

    /**
     * See javadoc for [rearrangeArticlesInSection].
     */
    private fun transposeArticlesInItemsList(originalItems: List<NewsItem>): MutableList<NewsItem> {
        return transposeSmallGroupItems(originalItems)
    }

    /**
     * Collects runs of consecutive SMALL_GROUP_ITEM articles into batches and emits each batch
     * transposed. Any non-article, or any article of another style, flushes the batch and keeps
     * its own place. A group item with a non-null title that differs from the last title starts a
     * new batch. A null title continues the current batch.
     */
    private fun transposeSmallGroupItems(originalItems: List<NewsItem>): MutableList<NewsItem> {
        val result = mutableListOf<NewsItem>()

        val currentBatch = mutableListOf<NewsArticle>()
        var lastGroupTitle: String? = null
        for (index in originalItems.indices) {
            val item = originalItems[index]
            if (item.itemType != ARTICLE) {
                result.addAll(currentBatch.transpose())
                currentBatch.clear()
                result.add(item)
                lastGroupTitle = null
                continue
            }
            val article = item as NewsArticle
            if (article.listLayoutStyleType != SMALL_GROUP_ITEM) {
                result.addAll(currentBatch.transpose())
                currentBatch.clear()
                result.add(item)
                lastGroupTitle = article.listGroupTitle
                continue
            }

            if (article.listGroupTitle != null && article.listGroupTitle != lastGroupTitle) {
                result.addAll(currentBatch.transpose())
                currentBatch.clear()
            }

            currentBatch.add(article)
            lastGroupTitle = article.listGroupTitle
        }
        result.addAll(currentBatch.transpose())
        return result
    }

    private fun List<NewsArticle>.transpose(): List<NewsArticle> {
        // The left column holds the larger half. For [1, 2, 3, 4, 5] the left column is [1, 2, 3]
        // and the right is [4, 5], giving [1, 4, 2, 5, 3]. Laid out row by row in two spans, 1, 2,
        // 3 then read down the left. An empty list yields an empty list.
        val leftColumnSize = (size / 2) + size % 2
        val leftColumn = subList(0, leftColumnSize)
        val rightColumn = subList(leftColumnSize, size)

        val min = min(leftColumn.size, rightColumn.size)
        var index = 0

        val result = mutableListOf<NewsArticle>()
        while (index < min) {
            result.add(leftColumn[index])
            result.add(rightColumn[index])
            index++
        }
        while (index < leftColumn.size) {
            result.add(leftColumn[index])
            index++
        }
        return result
    }

    private fun titleRequiresSingleColumn(title: String?): Boolean = title == null || title.length > 50
}
