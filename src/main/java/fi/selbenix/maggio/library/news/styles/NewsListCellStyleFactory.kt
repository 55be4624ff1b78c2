/*
 * Chooses one of the display configuration's cell styles in two steps. First the list's pixel
 * width is converted and sorted into one of three width buckets. Then the view type picks a group
 * of styles, and the bucket picks a style within that group. The image flag matters only for the
 * big view types, and for small top-image cells at compact width.
 */
package fi.selbenix.maggio.library.news.styles

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration

/**
 * Picks the cell style of the list's display configuration for a cell: by its type, whether it
 * shows an image, and the list width (compact up to 500 dp, superwide above 900 dp, regular
 * between).
 */
class NewsListCellStyleFactory(
    private val configuration: NewsListDisplayConfiguration,
    private val context: Context,
) {
    /**
     * Width buckets that exist only to index the style groups inside styleFor.
     */
    private enum class Width { COMPACT, REGULAR, SUPERWIDE }

    /** The style of a [viewType] cell with ([hasImage]) or without an image in a list [listWidthPixels] wide. */
    fun styleFor(viewType: ViewType, hasImage: Boolean, listWidthPixels: Int): NewsListCellStyleConfiguration {
        // The 500 and 900 thresholds below are compared against this converted value, not against
        // raw pixels.
        val widthDp = Helpers.convertPixelsToDp(context, listWidthPixels.toFloat())
        // The boundaries are inclusive on the compact side: exactly 500 is compact, 600 is
        // regular, exactly 900 is still regular, and only 901 or more is superwide.
        val width = when {
            widthDp <= 500 -> Width.COMPACT
            widthDp > 900 -> Width.SUPERWIDE
            else -> Width.REGULAR
        }
        // Running inside with(configuration) lets every branch name the configuration's style
        // properties directly.
        return with(configuration) {
            when (viewType) {
                // These four big view types share one set of styles, and hasImage picks the image
                // or no-image variant at every width.
                ViewType.TOP_IMAGE, ViewType.TOP_IMAGE_REDUCED_WIDTH, ViewType.BIG_RIGHT_HALF_IMAGE, ViewType.BIG_TEXT_ONLY ->
                    when (width) {
                        Width.COMPACT -> if (hasImage) bigCompactImageCellStyle else bigCompactNoImageCellStyle
                        Width.REGULAR -> if (hasImage) bigRegularImageCellStyle else bigRegularNoImageCellStyle
                        Width.SUPERWIDE -> if (hasImage) bigSuperwideImageCellStyle else bigSuperwideNoImageCellStyle
                    }
                // Both overlay types use the featured styles and ignore hasImage.
                ViewType.TOP_IMAGE_OVERLAY, ViewType.RIGHT_IMAGE_OVERLAY -> when (width) {
                    Width.COMPACT -> featuredCompactCellStyle
                    Width.REGULAR -> featuredRegularCellStyle
                    Width.SUPERWIDE -> featuredSuperwideCellStyle
                }
                // Only the compact width has a no-image variant; regular and superwide use the
                // same style whether or not the cell has an image.
                ViewType.SMALL_TOP_IMAGE -> when (width) {
                    Width.COMPACT -> if (hasImage) smallCompactCellStyle else smallCompactNoImageCellStyle
                    Width.REGULAR -> smallRegularCellStyle
                    Width.SUPERWIDE -> smallSuperwideCellStyle
                }
                // This group and the two below depend on width alone, never on hasImage.
                ViewType.SMALL_LEFT_RIGHT_IMAGE -> when (width) {
                    Width.COMPACT -> smallLeftRightItemCompactStyle
                    Width.REGULAR -> smallLeftRightItemRegularStyle
                    Width.SUPERWIDE -> smallLeftRightItemSuperwideStyle
                }
                ViewType.SMALL_LIST -> when (width) {
                    Width.COMPACT -> smallGroupItemCompactCellStyle
                    Width.REGULAR -> smallGroupItemRegularCellStyle
                    Width.SUPERWIDE -> smallGroupItemSuperwideCellStyle
                }
                ViewType.FULL_WIDTH_TEXT -> when (width) {
                    Width.COMPACT -> fullWidthTextItemCompactCellStyle
                    Width.REGULAR -> fullWidthTextItemRegularCellStyle
                    Width.SUPERWIDE -> fullWidthTextItemSuperwideCellStyle
                }
                else -> if (width == Width.COMPACT) compactCellStyle else regularCellStyle
            }
        }
    }
}
