package fi.selbenix.common.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Runs [block] when the device has an internet connection, else [onNoInternet]. When the state
 * cannot be read (no context or no connectivity service), a connection is assumed.
 */
fun runIfInternet(context: Context?, block: () -> Unit, onNoInternet: () -> Unit) {
    if (hasInternet(context) != false) block() else onNoInternet()
}

private fun hasInternet(context: Context?): Boolean? {
    val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
