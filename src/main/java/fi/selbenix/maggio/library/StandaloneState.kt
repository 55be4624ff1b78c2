package fi.selbenix.maggio.library

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Where the launch stands, for the launch screen to observe: waiting for the app config, failed
 * (with a [LaunchError] code, retried by the application), no SD card, or ready with the app
 * instance to show.
 */
class StandaloneState {
    sealed class State {
        object WaitingForAppConfig : State()

        data class LaunchFailed(val errorCode: String) : State()

        object SdCardMissing : State()

        data class Ready(val app: StandaloneApp) : State()
    }

    private val mutableState = MutableStateFlow<State>(State.WaitingForAppConfig)

    val state: StateFlow<State> = mutableState

    /** The app instance being initialised or shown; replaced by [update] on every (re)launch. */
    @Volatile
    var app: StandaloneApp? = null
        private set

    fun update(app: StandaloneApp) {
        this.app = app
    }

    fun setWaitingForAppconfig() {
        // An SD card error stays until the process restarts.
        if (mutableState.value != State.SdCardMissing) {
            mutableState.value = State.WaitingForAppConfig
        }
    }

    fun onAppInitializationFailed(errorCode: String) {
        mutableState.value = State.LaunchFailed(errorCode)
    }

    fun setSdCardMissing() {
        mutableState.value = State.SdCardMissing
    }

    /** Marks the current app instance ready to show; does nothing while there is none. */
    fun onAppReadyToLaunch() {
        val app = this.app ?: return
        mutableState.value = State.Ready(app)
    }

    /** Back to waiting for a fresh launch, with no app instance. */
    fun reset() {
        app = null
        mutableState.value = State.WaitingForAppConfig
    }
}
