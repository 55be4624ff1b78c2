package fi.selbenix.maggio.library.ui

/**
 * Counts the remote data updates in progress (feed refreshes and the like) so that one shared
 * indicator can show while any of them runs.
 */
class RemoteDataUpdateCoordinator {
    interface Listener {
        fun onRemoteDataUpdatingChanged(isUpdating: Boolean)
    }

    private val listeners = mutableListOf<Listener>()
    private val updatesInProgress = mutableSetOf<Any>()

    val isUpdating: Boolean
        get() = updatesInProgress.isNotEmpty()

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
        listener.onRemoteDataUpdatingChanged(isUpdating)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** An update identified by [token] started; the indicator shows until every update ends. */
    fun updateStarted(token: Any) {
        val wasUpdating = isUpdating
        updatesInProgress.add(token)
        if (!wasUpdating) notifyListeners()
    }

    fun updateFinished(token: Any) {
        if (updatesInProgress.remove(token) && !isUpdating) {
            notifyListeners()
        }
    }

    private fun notifyListeners() {
        val updating = isUpdating
        listeners.toList().forEach { it.onRemoteDataUpdatingChanged(updating) }
    }
}
