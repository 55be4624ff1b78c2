package fi.selbenix.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Tells [callbacks] when the app as a whole comes to the foreground (its first activity starts)
 * and goes to the background (its last activity stops). Built on the main thread.
 */
class ApplicationLifecycle(private val callbacks: Callbacks) {
    interface Callbacks {
        fun onAppToForeground()

        fun onAppToBackground()
    }

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) = callbacks.onAppToForeground()

        override fun onStop(owner: LifecycleOwner) = callbacks.onAppToBackground()
    }

    /** True while one of the app's activities is started. */
    val isInForeground: Boolean
        get() = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }
}
