/*
 * Checks how createVisibilityChange combines a spread's laid-out rects, the viewport's offset and
 * size, and an item index into the visible part of each page, given as a NormalizedRect of page
 * fractions. It also checks how EditionsHeatmapCollector turns successive changes into timed
 * samples. offset and size pack two values into one Long, the first in the high 32 bits, floats by
 * their raw bits and ints as they are.
 */
package fi.selbenix.editions.reader.editions.analytics.heatmap

import androidx.compose.ui.geometry.Rect
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.Page
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes
import fi.selbenix.editions.reader.editions.compose.LayoutInfo
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VisibilityCalculatorTest {
    private val left = Page(UUID.randomUUID())
    private val right = Page(UUID.randomUUID())

    // A spread laid out at x 100..500: its left page at 100..300, its right page at 300..500.
    private val layout = LayoutInfo(
        listOf(ItemLayoutAttributes(Rect(100f, 0f, 500f, 300f), Rect(0f, 0f, 200f, 300f), Rect(200f, 0f, 400f, 300f), 1.5f))
    )

    /**
     * The y bits are masked to 32, so the sign extension of a negative value cannot spill into x.
     */
    private fun offset(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
    private fun size(width: Int, height: Int) = (width.toLong() shl 32) or (height.toLong() and 0xffffffffL)

    @Test
    fun visibleFractionsOfEachPageOfASpread() {
        // The viewport covers x 200..600. The left page (100..300) shows from its middle, starting
        // 0.5 in and 0.5 wide, and the right page (300..500) shows whole; the 1.5 from the layout
        // is passed through.
        val change = VisibilityCalculatorKt.createVisibilityChange(layout, offset(200f, 0f), size(400, 300), 0,
            EditionsSpreadModel.Spread(left, right))!!

        assertEquals(PageVisibilityInfo(left, NormalizedRect(0.5f, 0f, 0.5f, 1f), 1.5f), change.left)
        assertEquals(PageVisibilityInfo(right, NormalizedRect(0f, 0f, 1f, 1f), 1.5f), change.right)
        assertEquals(400, change.viewportWidth)
        assertEquals(300, change.viewportHeight)
    }

    @Test
    fun coverUsesTheRightSlotAndAdsAndPagesOutOfViewGiveNothing() {
        // A cover is placed in the right-page slot at 300..500, and the viewport 0..350 shows the
        // first 50 of its 200 px, which is 0.25 of its width.
        val cover = VisibilityCalculatorKt.createVisibilityChange(layout, offset(0f, 0f), size(350, 300), 0,
            EditionsSpreadModel.Cover(left))!!
        assertEquals(PageVisibilityInfo(left, NormalizedRect(0f, 0f, 0.25f, 1f), 1.5f), cover.left)
        assertNull(cover.right)

        // An ad gives no change at all, and index 1 has no entry in this one-item layout, so it
        // also gives null.
        assertNull(VisibilityCalculatorKt.createVisibilityChange(layout, offset(0f, 0f), size(350, 300), 0, EditionsSpreadModel.Ad))
        assertNull(VisibilityCalculatorKt.createVisibilityChange(layout, offset(0f, 0f), size(350, 300), 1, EditionsSpreadModel.Cover(left)))
        // The viewport 600..700 lies past the spread's end at 500, so a change comes back but
        // neither page is in it.
        val away = VisibilityCalculatorKt.createVisibilityChange(layout, offset(600f, 0f), size(100, 300), 0,
            EditionsSpreadModel.Spread(left, right))!!
        assertNull(away.left)
        assertNull(away.right)
    }

    @Test
    fun collectorPublishesHowLongEachVisiblePageWasShown() = runBlocking {
        // The collector reads this variable as its clock, so the test moves time by assigning to
        // it.
        var now = 1_000L
        val collector = EditionsHeatmapCollector({ now }, "issue-1", CoroutineScope(Dispatchers.Default))
        // Undispatched: the collection subscribes before the first change is reported.
        val samples = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            // take(2) ends the collection once one sample per page has arrived, and withTimeout
            // fails the test instead of letting it hang.
            withTimeout(5_000) { collector.samples.take(2).toList() }
        }

        val spread = VisibilityCalculatorKt.createVisibilityChange(layout, offset(200f, 0f), size(400, 300), 0,
            EditionsSpreadModel.Spread(left, right))
        collector.onVisibilityChange(spread)
        now = 4_000L
        collector.onVisibilityChange(spread) // unchanged: no sample
        now = 5_500L
        // null ends the visibility: each page was shown from 1000 to 5500, so each gets one sample
        // of 4500 ms.
        collector.onVisibilityChange(null)

        val published = samples.await()
        assertEquals(listOf(left, right), published.map { it.visibility.page })
        assertEquals(listOf(4_500L, 4_500L), published.map { it.durationMillis })
        assertEquals(setOf("issue-1"), published.map { it.issueId }.toSet())
    }
}
