/*
 * Tracks whether the device has an internet connection and pushes changes to subscribers. While
 * monitoring is on, a connectivity broadcast receiver feeds updateListener, which checks each
 * broadcast against the cached isConnected flag and emits true or false through the subject
 * returned by getConnectionListener. The cached flag is seeded from a one-off connectivity query
 * at construction. setMonitoringEnabled registers or unregisters the receiver on the given
 * context.
 */
package fi.selbenix.common.networking

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class NetworkStateProvider constructor(
    private val context: Context,
    monitorConnectionState: Boolean = false
) {
    /**
     * Starts false so that the init call with true actually registers the receiver; a constructor
     * value of false leaves it unregistered.
     */
    private var isMonitoringEnabled: Boolean = false

    // Created before monitoring can be enabled in init, so registerReceiver never gets null
    private val connectivityBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.let { updateListener(it) }
        }
    }

    private val connectionListenerSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Read once at construction, so the first broadcast is compared with the state at that moment.
     */
    private var isConnected: Boolean = this.isInternetConnectionAvailable()

    init {
        setMonitoringEnabled(monitorConnectionState)
    }

    private fun updateListener(intent: Intent) {
        // Loss emits false on every such broadcast, even repeated ones, while regain emits true
        // only on a change: two lost broadcasts then a connected one give false, false, true.
        if (intent.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == true) {
            Log.debug { "Internet connection lost" }
            isConnected = false
            connectionListenerSubject.onNext(false)
        } else if (!isConnected) {
            Log.debug { "Regained internet connection" }
            isConnected = true
            connectionListenerSubject.onNext(true)
        }
    }

    fun getConnectionListener(): Observable<Boolean> = connectionListenerSubject

    @SuppressLint("MissingPermission")
    fun isInternetConnectionAvailable(): Boolean {
        return isInternetConnectionAvailable(context)
    }

    fun isMonitoringEnabled(): Boolean {
        return this.isMonitoringEnabled
    }

    fun isWifiAvailable(): Boolean {
        val applicationContext = context.applicationContext
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A networkId of -1 means Wi-Fi is switched on but not joined to any network.
        return wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId != -1
    }

    fun setMonitoringEnabled(isMonitoringEnabled: Boolean) {
        // Skipping an unchanged value avoids registering the receiver twice or unregistering one
        // that is not registered, which the platform rejects with an exception.
        if (isMonitoringEnabled == this.isMonitoringEnabled) return
        this.isMonitoringEnabled = isMonitoringEnabled

        if (isMonitoringEnabled) {
            Log.debug { "Monitoring internet connection state" }
            context.registerReceiver(
                connectivityBroadcastReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        } else {
            Log.debug { "Stopping monitoring of internet connection state" }
            context.unregisterReceiver(connectivityBroadcastReceiver)
        }
    }

    companion object {
        @SuppressLint("MissingPermission")
        fun isInternetConnectionAvailable(context: Context): Boolean {
            return runCatching {
                val conMgr =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = conMgr.activeNetworkInfo
                // A missing active network gives false; only an exception reaches the fallback
                // below.
                activeNetwork?.isConnectedOrConnecting == true
            }.getOrElse {
                Log.warn(it)
                null
            } ?: true // when the state can't be read, assume a connection is available
        }
    }
}
