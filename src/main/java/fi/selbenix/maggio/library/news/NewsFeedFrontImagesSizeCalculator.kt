/*
 * Computes front image sizes for news articles from a screen width and the tab's layout. The tab
 * configuration selects one of three layouts. Latest-issues and embedded feeds get fixed 150-unit
 * thumbnails. A full-page feed gets a size based on the view type that the single- or multi-column
 * layouter picks for the article. The two public methods differ only in which display dimension
 * they treat as the width, and both can work in density-independent units or in physical pixels. A
 * returned width or height of zero means the view type gets no front image.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import com.foreignpolicy.android.R
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.ui.ImageLoading
import kotlin.math.max

class NewsFeedFrontImagesSizeCalculator(
    private val context: Context,
    private val tabConfiguration: TabConfiguration
) {
    /**
     * deviceScale stays null for density-independent units, so the fixed layouts and the column
     * math fall back to a scale of 1.
     */
    private fun sizeForScreenWidth(newsArticle: NewsArticle, screenWidth: Int, usePhysicalPixels: Boolean): IntSize {
        val deviceScale = if (usePhysicalPixels) {
            context.resources.displayMetrics.density
        } else {
            null
        }

        return when (layoutType()) {
            LayoutType.LATEST_ISSUES_PAGE -> {
                sizeForLatestIssuePageLayout(deviceScale)
            }

            LayoutType.EMBEDDED -> {
                sizeForEmbeddedLayout(deviceScale)
            }

            LayoutType.FULL_PAGE -> {
                sizeForFullPageLayout(newsArticle, screenWidth, deviceScale)
            }
        }
    }

    /**
     * The order of checks matters: mainProductTags wins even when a news feed config is set, and
     * FULL_PAGE needs a feed config with neither productTags nor productTag.
     */
    private fun layoutType(): LayoutType {
        return when {
            tabConfiguration.mainProductTags != null -> LayoutType.LATEST_ISSUES_PAGE

            tabConfiguration.newsFeedConfig != null &&
                    tabConfiguration.productTags == null &&
                    tabConfiguration.productTag == null -> {
                LayoutType.FULL_PAGE
            }

            else -> { // newsfeed inside product page or navigation page
                LayoutType.EMBEDDED
            }
        }
    }

    /**
     * With density 2.0 the size is 300 by 225; without a scale it is 150 by 112.
     */
    private fun sizeForLatestIssuePageLayout(deviceScale: Float?): IntSize {
        // Inside main or sub-section page, section_item_middle
        val width = (150 * (deviceScale ?: 1f)).toInt()
        val height = width * 0.75f

        return IntSize(width, height.toInt())
    }

    private fun sizeForEmbeddedLayout(deviceScale: Float?): IntSize {
        // On product page
        val width = (150 * (deviceScale ?: 1f)).toInt()
        val height = width * 0.75f

        return IntSize(width, height.toInt())
    }

    private fun sizeForFullPageLayout(
        newsArticle: NewsArticle,
        screenWidth: Int,
        deviceScale: Float?
    ): IntSize {
        // FULL_PAGE is only chosen when newsFeedConfig is non-null, but a missing list display
        // configuration still throws here.
        val listConfig = tabConfiguration.newsFeedConfig?.listConfiguration?.listDisplayConfig
            ?: throw IllegalStateException("no news list configuration")

        return if (shouldUseSingleColumnLayout(context, listConfig)) {
            sizeForSingleColumnFullPageLayout(newsArticle, screenWidth, listConfig, deviceScale)
        } else {
            sizeForMultiColumnFullPageLayout(newsArticle, screenWidth, listConfig, deviceScale)
        }
    }

    private fun sizeForSingleColumnFullPageLayout(
        newsArticle: NewsArticle,
        screenWidth: Int,
        listConfig: NewsListDisplayConfiguration,
        deviceScale: Float?
    ): IntSize {
        val scale = deviceScale ?: 1f
        // The layouter is given the width divided by the scale, while the returned size stays in
        // the caller's units.
        val screenWidthPts = (screenWidth / scale).toInt()

        val layouter = NewsListSingleColumnLayouter(context, { screenWidthPts }, listConfig)
        val viewType = layouter.getViewTypeForArticle(newsArticle)

        val width = when (viewType) {
            ViewType.TOP_IMAGE,
            ViewType.SMALL_TOP_IMAGE,
            ViewType.TOP_IMAGE_OVERLAY -> {
                // With a padding of 16, a scale of 2 and a screenWidth of 1080, this gives 1080 -
                // 64 = 1016 wide and 570 high. The small left/right image is a quarter of that
                // width, 254 by 142.
                screenWidth - (2 * NewsListSingleColumnLayouter.padding(screenWidthPts) * scale).toInt()
            }

            ViewType.SMALL_LEFT_RIGHT_IMAGE -> {
                val width = screenWidth -
                        (2 * NewsListSingleColumnLayouter.padding(screenWidthPts) * scale).toInt()
                (0.25 * width).toInt()
            }

            else -> return IntSize(0, 0)
        }

        val height = width / 1.78

        return IntSize(width, height.toInt())
    }

    private fun sizeForMultiColumnFullPageLayout(
        newsArticle: NewsArticle,
        screenWidth: Int,
        listConfig: NewsListDisplayConfiguration,
        deviceScale: Float?
    ): IntSize {
        val scale = deviceScale ?: 1f
        val screenWidthPts = (screenWidth / scale).toInt()

        val layouter = NewsListMultiColumnLayouter(context, { screenWidthPts }, listConfig)
        val spanCount = layouter.getSpanCount()

        val viewType = layouter.getViewTypeForArticle(newsArticle)
        // The width is the screen split into spanCount columns, times the number of spans the view
        // type occupies. With a width of 1200, 4 columns and a span of 2, this is 600, so
        // TOP_IMAGE becomes 600 by 337 and SMALL_TOP_IMAGE 300 by 168.
        val width = screenWidth.toFloat() / spanCount *
                layouter.getSpanSizeForViewType(viewType.ordinal)

        when (viewType) {
            ViewType.TOP_IMAGE -> {
                val height = width / 1.78
                return IntSize(width.toInt(), height.toInt())
            }

            ViewType.SMALL_TOP_IMAGE -> {
                val newWidth = width / 2
                val height = newWidth / 1.78
                return IntSize(newWidth.toInt(), height.toInt())
            }

            ViewType.SMALL_LEFT_RIGHT_IMAGE -> {
                val newWidth = width / 2 * 0.25
                val height = newWidth / 1.78
                return IntSize(newWidth.toInt(), height.toInt())
            }

            ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                // The padding is converted from DP and rounded to whole units before it is removed
                // from both sides of the span width.
                val newWidth = width - (layouter.horizontalPaddingDP() * scale).toInt() * 2
                val height = newWidth / 1.78
                return IntSize(newWidth.toInt(), height.toInt())
            }

            ViewType.RIGHT_IMAGE_OVERLAY -> {
                // This width is a fraction of the full screen width, read from a float resource,
                // rather than of the span width.
                val floatValue = TypedValue()
                context.resources.getValue(
                    R.dimen.m_list_news_right_image_overlay_width_float,
                    floatValue,
                    true
                )
                val newWidth = screenWidth * floatValue.float

                val height = newWidth / 1.78
                return IntSize(newWidth.toInt(), height.toInt())
            }

            ViewType.BIG_RIGHT_HALF_IMAGE -> {
                val newWidth = width / 2
                val height = newWidth / 1.78
                return IntSize(newWidth.toInt(), height.toInt())
            }

            else -> return IntSize(0, 0)
        }
    }

    fun currentSizeForFrontImage(article: NewsArticle, usePhysicalPixels: Boolean): IntSize {
        // displaySize and displaySizeDP supply the units that sizeForScreenWidth expects for the
        // same flag.
        val screenSizePixel = if (usePhysicalPixels) {
            ImageLoading.displaySize(context)
        } else {
            ImageLoading.displaySizeDP(context)
        }

        // In portrait the display width is used, and otherwise the display height, so the size
        // follows the current orientation.
        val screenWidth = if (
            context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        ) {
            screenSizePixel.width
        } else {
            screenSizePixel.height
        }

        return sizeForScreenWidth(article, screenWidth, usePhysicalPixels)
    }

    fun maxSizeForFrontImage(article: NewsArticle, usePhysicalPixels: Boolean): IntSize {
        val screenSizePixel = if (usePhysicalPixels) {
            ImageLoading.displaySize(context)
        } else {
            ImageLoading.displaySizeDP(context)
        }

        // The larger display side gives a size that is big enough for either orientation; for
        // example, a 1080 by 2400 display yields 2400.
        val screenWidth = max(screenSizePixel.width, screenSizePixel.height)

        return sizeForScreenWidth(article, screenWidth, usePhysicalPixels)
    }

    enum class LayoutType {
        LATEST_ISSUES_PAGE,
        EMBEDDED,
        FULL_PAGE,
    }
}
