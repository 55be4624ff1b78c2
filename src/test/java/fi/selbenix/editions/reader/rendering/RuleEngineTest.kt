/*
 * Checks the order in which RuleEngine runs queued Operations, and that an issue whose queue holds
 * only cancelled operations does not block another issue. Each operation records its issue, its
 * page and the first letter of its orientation (for example A5P) in ran, then does its work.
 * Latches hold the first operation back until all the others have been queued.
 */
package fi.selbenix.editions.reader.rendering

import fi.selbenix.common.Orientation
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RuleEngineTest {
    /**
     * Operations run off the test thread while the test reads the list, so access is synchronized.
     */
    private val ran: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private fun operation(
        issue: String, page: Int, orientation: Orientation = Orientation.PORTRAIT, priority: Int = 0,
        work: () -> Unit = {}
    ) = object : Operation(issue, Operation.Issue { false }, Operation.Page { null }, orientation, page, priority) {
        override fun run() {
            // Recorded before the work, whose latch may let the test read the record.
            ran.add("$issue$page${orientation.name.first()}")
            work()
        }
    }

    @Test
    fun readIssueRunsInOrientationThenDistanceToVisiblePagesThenIntraPageOrder() {
        val engine = RuleEngine()
        engine.setCurrentOrientation(Orientation.PORTRAIT)
        engine.setCurrentlyReadingIssue("A")
        engine.setVisiblePages(intArrayOf(5))
        val gate = CountDownLatch(1)
        val done = CountDownLatch(7)
        // A0 blocks on gate until the rest are added, so the order of the others is the engine's
        // choice rather than the order they were added.
        engine.addOperation(operation("A", 0, work = { gate.await(); done.countDown() }))
        listOf(
            operation("A", 5, Orientation.LANDSCAPE), operation("A", 9), operation("A", 2),
            operation("A", 6, priority = 1), operation("A", 4, priority = 0), operation("A", 5)
        ).forEach { op -> engine.addOperation(object : Operation(op.issueID, op.issue, op.page, op.orientation, op.pageIndex, op.intraPagePriority) {
            override fun run() { op.run(); done.countDown() }
        }) }
        gate.countDown()

        assertTrue(done.await(10, TimeUnit.SECONDS))
        // Portrait comes before landscape, then distance to the visible page 5 decides: 5, then 4
        // and 6 at distance 1 (ordered by intra-page priority 0 then 1), then 2, then 9.
        assertEquals(listOf("A0P", "A5P", "A4P", "A6P", "A2P", "A9P", "A5L"), ran.toList())
    }

    @Test
    fun anIssueWhoseQueueHeldOnlyCancelledOperationsDoesNotHoldBackTheNextIssue() {
        val engine = RuleEngine()
        engine.downloadBegan("A")
        engine.downloadBegan("B")
        val gate = CountDownLatch(1)
        val bRan = CountDownLatch(1)
        engine.addOperation(operation("A", 0, work = { gate.await() }))
        val cancelled = operation("A", 1)
        // Cancelled before it is added; once A0 is running, A's queue holds only this operation.
        cancelled.cancel()
        engine.addOperation(cancelled)
        engine.addOperation(operation("B", 0, work = { bRan.countDown() }))
        gate.countDown()

        assertTrue("B's operation never started", bRan.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("A0P", "B0P"), ran.toList())
    }
}
