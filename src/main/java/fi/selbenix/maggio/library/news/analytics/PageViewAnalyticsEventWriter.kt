/*
 * Tracks article page views: each navigation writes a "page view started" event at once and holds
 * a "page view" event until the reader leaves, then writes it with the elapsed whole seconds. The
 * held event and its start time are guarded by the instance monitor, and the listener callbacks do
 * their work on the shared CPU executor. Navigation, overlay display and close all flush the held
 * event first.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

internal class PageViewAnalyticsEventWriter : PageViewEventListener {

    /**
     * Null when no page view is waiting for its duration.
     */
    private var pendingPageViewEvent: Event? = null
    /**
     * A value of 0 means no timing is active, and sendPendingEvent then sends nothing.
     */
    private var pendingPageViewEventStartTime = 0L
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    private fun addEvent(
        article: NewsArticle,
        source: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    ) {
        pendingPageViewEventStartTime = System.nanoTime()

        articleEventWithName("Article: page view started", article, source, gesture, section, paymeterRemainingCount,
            paymeterConsumedCount, freeArticlesForPeriod, paymeterConsumed).subscribeBy(
            { Log.warn("Failed to create event for $article: $it") },
            { LibraryAnalytics.write(it) },
        )

        // The page view event is held back until the page is left, so that its duration can be attached.
        articleEventWithName("Article: page view", article, source, gesture, section, paymeterRemainingCount,
            paymeterConsumedCount, freeArticlesForPeriod, paymeterConsumed).subscribeBy(
            { Log.warn("Failed to create event for $article: $it") },
            { event ->
                synchronized(this) {
                // The Single may emit on another thread, so the field is set under the lock
                // sendPendingEvent uses; if an event is already pending, the new one is dropped
                // and logged.
                if (pendingPageViewEvent != null) {
                    Log.error("Have an existing pending page view event $pendingPageViewEvent, not storing a new one")
                } else {
                    pendingPageViewEvent = event
                }
                }
            },
        )
    }

    @Synchronized
    private fun sendPendingEvent() {
        // Nothing is sent while the event's Single has not yet emitted.
        val pageViewEvent = pendingPageViewEvent ?: return
        val startTime = pendingPageViewEventStartTime

        if (startTime == 0L) {
            return
        }

        val duration = System.nanoTime() - startTime
        // toSeconds truncates: 2,700,000,000 ns gives 2.
        val durationSeconds = TimeUnit.NANOSECONDS.toSeconds(duration)
        val event = pageViewEvent.withAttribute("PageViewDuration", durationSeconds)

        LibraryAnalytics.write(event)
        // Clearing both fields makes repeated flushes no-ops until the next page view is stored.
        pendingPageViewEvent = null
        pendingPageViewEventStartTime = 0L
    }

    override fun onClose() {
        sendPendingEvent()
    }

    override fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    ) {
        // Flushing and starting the new page view run under one lock, so the previous page's
        // timing ends where the next begins.
        backgroundExecutor.execute(Runnable(fun() {
            synchronized(this) {
            sendPendingEvent()
            addEvent(article, navigationSource, gesture, section, paymeterRemainingCount, paymeterConsumedCount,
                freeArticlesForPeriod, paymeterConsumed)
            }
        }))
    }

    override fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        backgroundExecutor.execute(Runnable(fun() {
            // The overlay ends the current timing but stores no new pending event.
            sendPendingEvent()
            val event = Event.create("Paymeter overlay: Display")
            LibraryAnalytics.write(libraryEventWithArticleParameters(event, article.publisherId, article.contentHash))
        }))
    }
}
