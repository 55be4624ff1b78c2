/*
 * Holds the library content's state, WAITING until a fetch reports back, and announces each change
 * to the registered listener callbacks and then through contentStateFlow. The internal on… methods
 * set the state and notify. Listeners hear every call, but the StateFlow passes on a repeated
 * equal state only once.
 */
package fi.selbenix.booklibraryui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The state of the library content; it starts as WAITING until a fetch reports back.
 */
class ContentState {

    enum class State {
        READY,
        WAITING,
        FAILED
    }

    var state: State = State.WAITING
        private set

    private val mutableContentStateFlow = MutableStateFlow(state)
    val contentStateFlow: StateFlow<State> = mutableContentStateFlow.asStateFlow()

    private val listeners = mutableSetOf<(State) -> Unit>()

    private fun notifyListeners() {
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        listeners.toSet().forEach { listener ->
            listener.invoke(state)
        }
        mutableContentStateFlow.value = state
    }

    fun addListener(listener: (State) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (State) -> Unit) {
        listeners.remove(listener)
    }

    internal fun onContentFetchFailed() {
        state = State.FAILED
        notifyListeners()
    }

    internal fun onContentReady() {
        state = State.READY
        notifyListeners()
    }

    internal fun onContentWaitingForUpdate() {
        state = State.WAITING
        notifyListeners()
    }
}
