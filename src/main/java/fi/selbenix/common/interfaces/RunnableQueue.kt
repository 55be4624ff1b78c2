package fi.selbenix.common.interfaces

/** A queue that runs posted tasks one at a time on its own thread. */
interface RunnableQueue {
    fun post(runnable: Runnable)

    fun postDelayed(delayMillis: Long, runnable: Runnable)
}
