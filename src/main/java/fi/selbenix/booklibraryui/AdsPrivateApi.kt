/*
 * Obtains an AdManager's AppdataNetworking by looking up its declared getAppdataNetworking method
 * through reflection and invoking it.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking
import java.lang.reflect.Method

object AdsPrivateApi {
    fun appdataNetworking(adManager: AdManager): AppdataNetworking {
        try {
            val appdataNetworkingMethod = getAppdataNetworkingMethod()
            appdataNetworkingMethod.isAccessible = true
            return appdataNetworkingMethod.invoke(adManager) as AppdataNetworking
        } catch (e: Exception) {
            // Any lookup, access, invocation or cast failure is rethrown as an
            // IllegalStateException wrapping the cause.
            throw IllegalStateException(e)
        }
    }

    fun getAppdataNetworkingMethod(): Method =
        AdManager::class.java.getDeclaredMethod("getAppdataNetworking")
}
