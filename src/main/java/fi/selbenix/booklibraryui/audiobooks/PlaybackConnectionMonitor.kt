/*
 * Classifies playback failures by network cause and gives out a Single that emits once an internet
 * connection is present. errorReason checks connectivity first, then the exception type.
 * waitForConnection keeps one pending Single in waitingForConnection, so later calls get that same
 * instance until it emits. The cache is cleared when the Single emits, or by
 * stopWaitingForConnection and onDestroy. onDestroy also turns off monitoring on the provider.
 */
package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.DownloadError
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

class PlaybackConnectionMonitor(
    private val networkStateProvider: NetworkStateProvider
) {
    enum class ErrorReason {
        NO_NETWORK,
        NETWORK_ERROR,
        NONE
    }

    private var waitingForConnection: Single<Unit>? = null
    val connectionListener: Observable<Boolean> = networkStateProvider.getConnectionListener()

    /**
     * Connectivity is checked before the exception type, so any exception raised while offline is
     * classed as NO_NETWORK.
     */
    fun errorReason(exception: Throwable): ErrorReason {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            return ErrorReason.NO_NETWORK
        }
        return when (exception) {
            is AudiobooksError.BadHttpStatus -> {
                // Only server-side statuses count as network errors: 503 gives NETWORK_ERROR,
                // while 404 gives NONE.
                if (exception.statusCode >= 500) {
                    ErrorReason.NETWORK_ERROR
                } else {
                    ErrorReason.NONE
                }
            }
            is DownloadError,
            is SocketTimeoutException,
            is HttpDataSourceException,
            is SSLException,
            -> ErrorReason.NETWORK_ERROR
            is IOException -> {
                // Only a plain IOException counts as a network error, not its subclasses
                if (exception::class.java.name == "java.io.IOException") {
                    ErrorReason.NETWORK_ERROR
                } else {
                    ErrorReason.NONE
                }
            }
            else -> ErrorReason.NONE
        }
    }

    fun onDestroy() {
        stopWaitingForConnection()
        networkStateProvider.setMonitoringEnabled(false)
    }

    fun stopWaitingForConnection() {
        waitingForConnection = null
    }

    fun waitForConnection(): Single<Unit> {
        Log.debug { "Waiting for connection" }

        // Returns the pending Single instead of building a second one.
        waitingForConnection?.let {
            return it
        }

        val waitingForConnection: Single<Unit>
        if (networkStateProvider.isInternetConnectionAvailable()) {
            Log.debug { "Connection already available, delaying" }

            // Even when already online, the Single emits after one second on the UI executor, then
            // clears the cache.
            waitingForConnection = Single
                .just(Unit)
                .delay(1L, TimeUnit.SECONDS, Schedulers.from(ExecutorPool.uiExecutor))
                .doOnSuccess { this.waitingForConnection = null }
        } else {
            // Takes the first true from the listener. The cache is cleared inside map, so it is
            // released before downstream receives the value.
            waitingForConnection = networkStateProvider.getConnectionListener()
                .filter { it == true }
                .map {
                    this.waitingForConnection = null
                    Log.debug { "Connection available" }
                }
                .firstOrError()
        }

        // The cache is cleared only when the Single emits, so one never subscribed to stays cached
        // until stopWaitingForConnection runs.
        this.waitingForConnection = waitingForConnection

        return waitingForConnection
    }
}
