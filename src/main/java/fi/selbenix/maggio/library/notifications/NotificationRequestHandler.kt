/*
 * Keeps at most one unsent registration at a time. A call to register overwrites it and tries to
 * send at once. Sending first takes the pending registration and clears it, then builds a JSON
 * body and queues a POST. A failed send puts the registration back only if no newer one has
 * arrived in the meantime.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the device's push registration (token and subscribed topics) to the config's
 * registration URL. A registration made while there is no push configuration yet, or that fails,
 * is kept and sent by [sendDeferredRequests] (after each app config sync).
 */
class NotificationRequestHandler(
    private val appdataNetworking: AppdataNetworking,
    private val configProvider: PushNotificationConfigProvider,
) {
    /**
     * Topics are sorted before sending, so the same set always produces the same JSON array order.
     */
    data class Registration(val token: String, val installId: String, val topics: Set<String>)

    /**
     * This holds only the newest registration; any earlier one that was never sent is dropped and
     * never sent.
     */
    private var deferred: Registration? = null

    @Synchronized
    fun register(registration: Registration) {
        // Overwriting first means a newer token or topic set replaces one that is still waiting
        // for configuration.
        deferred = registration
        sendDeferredRequests()
    }

    @Synchronized
    fun sendDeferredRequests() {
        // If either value is missing the method returns early and the pending registration stays
        // in place. It is cleared only once a send is certain, so a second call will not send it
        // twice.
        val registration = deferred ?: return
        val configuration = configProvider.configuration ?: return
        deferred = null
        val body = JSONObject()
            .put("app_id", configuration.appId)
            .put("platform", "android")
            .put("token", registration.token)
            .put("install_id", registration.installId)
            .put("topics", JSONArray(registration.topics.sorted()))
        val download = appdataNetworking.downloadToMemory(configuration.registrationUrl)
        download.requestMethod = URLDownload.RequestMethod.POST
        download.setContentType(ContentType.JSON)
        download.bytesToUpload = body.toString().toByteArray(Charsets.UTF_8)
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // Any status other than 2xx counts as failure: 404 / 100 = 4 is rejected, while
                // 204 / 100 = 2 is accepted.
                if (!success || download.httpStatusCode / 100 != 2) {
                    Log.warn("Push registration failed (HTTP ${download.httpStatusCode})", exception)
                    // The lock is taken on the handler, not the listener object. The registration
                    // is restored only if nothing newer is pending, so an old failure never
                    // replaces a newer registration. It waits for the next sendDeferredRequests
                    // call.
                    synchronized(this@NotificationRequestHandler) {
                        if (deferred == null) deferred = registration
                    }
                }
            }
        }
        appdataNetworking.queueDownload(download)
    }
}
