package fi.selbenix.maggio.library

import fi.selbenix.common.Scopes
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The standalone app as its screens may ask it: a reset (the app started anew from a fresh config,
 * as a preview build does when the author picks another account) and the end of each config load,
 * told to the [AppStateListener]s: [AppState.LAUNCH_FAILED] with the launch error code, or
 * [AppState.READY].
 */
object MaggioStandalone {
    interface AppStateListener {
        fun onAppStateChanged(state: AppState, appStateDetail: String?)
    }

    private val listeners = CopyOnWriteArrayList<AppStateListener>()
    private var resetter: (() -> Unit)? = null

    /** Called by the application with its launch state and the reset it does. */
    internal fun configure(standaloneState: StandaloneState, resetter: () -> Unit) {
        this.resetter = resetter
        standaloneState.state.onEach { state ->
            when (state) {
                is StandaloneState.State.LaunchFailed -> notify(AppState.LAUNCH_FAILED, state.errorCode)
                is StandaloneState.State.Ready -> notify(AppState.READY, null)
                else -> Unit
            }
        }.launchIn(Scopes.main)
    }

    fun addAppStateListener(listener: AppStateListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeAppStateListener(listener: AppStateListener) {
        listeners.remove(listener)
    }

    /** Retires the app instance in use and starts a new one from a freshly downloaded config. */
    fun startResettingApp() {
        checkNotNull(resetter) { "MaggioStandalone is not configured" }.invoke()
    }

    private fun notify(state: AppState, detail: String?) {
        listeners.forEach { it.onAppStateChanged(state, detail) }
    }
}
