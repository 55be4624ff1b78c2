package fi.selbenix.editions.reader.editions.analytics.heatmap

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Collects the reader heatmap of one issue: how long each page was on screen, which part of it
 * and at what zoom. Each visibility change closes the one before it, whose visible pages are then
 * published on [samples] with the time they were shown. Publishing runs in [scope], so it stops
 * when the scope (the reader's view model) ends.
 */
class EditionsHeatmapCollector @JvmOverloads constructor(
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val issueId: String,
    private val scope: CoroutineScope,
) {
    /** How long [visibility] was on screen for [issueId], in milliseconds. */
    data class Sample(val issueId: String, val visibility: PageVisibilityInfo, val durationMillis: Long)

    private val samplesFlow = MutableSharedFlow<Sample>(extraBufferCapacity = 64)
    val samples: SharedFlow<Sample> = samplesFlow.asSharedFlow()

    private var current: SpreadVisibilityChange? = null
    private var currentSince = 0L

    /** The spread now on screen, or null when none is (the reader was left or hidden). */
    fun onVisibilityChange(change: SpreadVisibilityChange?) {
        if (change == current) return
        val now = clock()
        val previous = current
        current = change
        if (previous != null) {
            val duration = now - currentSince
            val visible = listOfNotNull(previous.left, previous.right)
            scope.launch { visible.forEach { samplesFlow.emit(Sample(issueId, it, duration)) } }
        }
        currentSince = now
    }
}
