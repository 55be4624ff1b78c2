package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Collects the launch steps as they complete and forwards each to the listeners; a listener added
 * later is first told the steps already completed.
 */
class AppLaunchLogForwarder {
    fun interface Listener {
        fun onStepCompleted(step: String)
    }

    private val completedSteps = CopyOnWriteArrayList<String>()
    private val listeners = CopyOnWriteArrayList<Listener>()

    val steps: List<String>
        get() = completedSteps.toList()

    fun addListener(listener: Listener) {
        completedSteps.forEach { listener.onStepCompleted(it) }
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun onStepCompleted(step: String) {
        Log.debug { "Launch step completed: $step" }
        completedSteps.add(step)
        listeners.forEach { it.onStepCompleted(step) }
    }
}
