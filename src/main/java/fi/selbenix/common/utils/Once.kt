package fi.selbenix.common.utils

import java.util.concurrent.atomic.AtomicBoolean

/** Runs a block the first time [run] is called; later calls do nothing. */
class Once {
    private val done = AtomicBoolean(false)

    fun run(block: () -> Unit) {
        if (done.compareAndSet(false, true)) block()
    }
}
