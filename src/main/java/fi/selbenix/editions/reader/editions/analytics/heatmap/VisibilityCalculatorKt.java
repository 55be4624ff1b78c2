/*
 * Works out how much of each page in one laid-out spread falls inside a viewport.
 * createVisibilityChange looks up the spread's layout attributes by index, unpacks the viewport
 * from its two packed longs and picks one or two pages by spread type. It hands each page's item
 * rect to calculatePageVisibility, which shifts the rect by the spread rect, intersects it with
 * the viewport and reports the visible part as fractions of the page. A page that is empty or off
 * screen gives null, and an Ad spread or a bad index gives no change at all.
 */
package fi.selbenix.editions.reader.editions.analytics.heatmap;

import androidx.compose.ui.geometry.Rect;

import fi.selbenix.editions.reader.editions.EditionsSpreadModel;
import fi.selbenix.editions.reader.editions.Page;
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes;
import fi.selbenix.editions.reader.editions.compose.LayoutInfo;

import kotlin.Pair;

public final class VisibilityCalculatorKt {
    /**
     * The item rect is relative to the spread, so adding the spread rect's left and top puts the
     * page in viewport coordinates. Example: spread left 100 and item 0..200 give a page at
     * 100..300; a viewport at 200..500 leaves visibleLeft 200 and visibleRight 300, so the
     * normalized left is (200-100)/200 = 0.5 and the width is (300-200)/200 = 0.5. The zoom is
     * passed through unchanged from the attributes.
     */
    private static final PageVisibilityInfo calculatePageVisibility(ItemLayoutAttributes attributes, Rect itemRect,
            Rect viewport, Page page) {
        float left = attributes.getRect().getLeft() + itemRect.getLeft();
        float top = attributes.getRect().getTop() + itemRect.getTop();
        float right = attributes.getRect().getLeft() + itemRect.getRight();
        float bottom = attributes.getRect().getTop() + itemRect.getBottom();
        // Rejecting a zero or negative size also keeps width and height nonzero for the divisions
        // below.
        if (right - left <= 0.0f || bottom - top <= 0.0f) {
            return null;
        }
        // The comparisons are strict, so a page whose right edge equals the viewport's left edge
        // counts as not visible.
        if (!(left < viewport.getRight() && viewport.getLeft() < right && top < viewport.getBottom()
                && viewport.getTop() < bottom)) {
            return null;
        }
        // The overlap test above guarantees that the clamped edges still enclose a positive area.
        float visibleLeft = Math.max(left, viewport.getLeft());
        float visibleTop = Math.max(top, viewport.getTop());
        float visibleRight = Math.min(right, viewport.getRight());
        float visibleBottom = Math.min(bottom, viewport.getBottom());
        float width = right - left;
        float height = bottom - top;
        // Visible part of the page, relative to the page's own size
        NormalizedRect rect = new NormalizedRect((visibleLeft - left) / width, (visibleTop - top) / height,
                (visibleRight - visibleLeft) / width, (visibleBottom - visibleTop) / height);
        return new PageVisibilityInfo(page, rect, attributes.getZoom());
    }

    /**
     * Returns null when spreadIndex is outside the attributes list or the spread is an Ad;
     * otherwise the change holds per-page results that may themselves be null when a page is off
     * screen.
     */
    public static final SpreadVisibilityChange createVisibilityChange(LayoutInfo info, long viewportOffset,
            long viewportSize, int spreadIndex, EditionsSpreadModel spread) {
        if (spreadIndex < 0 || spreadIndex >= info.getAttributes().size()
                || spread instanceof EditionsSpreadModel.Ad) {
            return null;
        }
        ItemLayoutAttributes attributes = (ItemLayoutAttributes) info.getAttributes().get(spreadIndex);
        // Offset packs x and y floats, size packs width and height ints
        float viewportX = Float.intBitsToFloat((int) (viewportOffset >> 32));
        float viewportY = Float.intBitsToFloat((int) (viewportOffset & 0xffffffffL));
        int viewportWidth = (int) (viewportSize >> 32);
        int viewportHeight = (int) (viewportSize & 0xffffffffL);
        Rect viewport = new Rect(viewportX, viewportY, viewportX + viewportWidth, viewportY + viewportHeight);
        boolean isCover = spread instanceof EditionsSpreadModel.Cover;
        Pair pages;
        // Cover and Back give a single page with no second page, and Spread gives its left and
        // right pages.
        if (isCover) {
            pages = new Pair(((EditionsSpreadModel.Cover) spread).getPage(), null);
        } else if (spread instanceof EditionsSpreadModel.Back) {
            pages = new Pair(((EditionsSpreadModel.Back) spread).getPage(), null);
        } else if (spread instanceof EditionsSpreadModel.Spread) {
            EditionsSpreadModel.Spread pageSpread = (EditionsSpreadModel.Spread) spread;
            pages = new Pair(pageSpread.getLeft(), pageSpread.getRight());
        } else {
            // An Ad is already rejected at the top; any other subtype reaching here throws
            // NoWhenBranchMatchedException.
            if (spread instanceof EditionsSpreadModel.Ad) {
                return null;
            }
            throw new kotlin.NoWhenBranchMatchedException();
        }
        Page page = (Page) pages.getFirst();
        Page rightPage = (Page) pages.getSecond();
        // The cover page sits in the right item slot
        PageVisibilityInfo left = calculatePageVisibility(attributes,
                isCover ? attributes.getRightItemRect() : attributes.getLeftItemRect(), viewport, page);
        // Cover and Back have no second page, so their right result is null even when the spread
        // is on screen.
        PageVisibilityInfo right = rightPage != null
                ? calculatePageVisibility(attributes, attributes.getRightItemRect(), viewport, rightPage) : null;
        return new SpreadVisibilityChange(spread, left, right, viewportWidth, viewportHeight);
    }
}
