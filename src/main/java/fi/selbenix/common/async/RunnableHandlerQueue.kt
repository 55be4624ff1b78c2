/*
 * newQueue starts a HandlerThread on each call and wraps a Handler on its looper as a
 * RunnableQueue, so one queue's runnables run in order on that thread.
 */
package fi.selbenix.common.async

import android.os.Handler
import android.os.HandlerThread
import fi.selbenix.common.interfaces.RunnableQueue
import java.util.concurrent.atomic.AtomicInteger

/** Makes [RunnableQueue]s, each backed by a new HandlerThread. */
class RunnableHandlerQueue {
    fun newQueue(): RunnableQueue {
        // The first queue's thread is named RunnableHandlerQueue-1, the next one -2.
        val thread = HandlerThread("RunnableHandlerQueue-${count.incrementAndGet()}").apply { start() }
        val handler = Handler(thread.looper)
        return object : RunnableQueue {
            override fun post(runnable: Runnable) {
                handler.post(runnable)
            }

            override fun postDelayed(delayMillis: Long, runnable: Runnable) {
                handler.postDelayed(runnable, delayMillis)
            }
        }
    }

    private companion object {
        val count = AtomicInteger()
    }
}
