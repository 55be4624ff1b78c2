package fi.selbenix.common.analytics.http

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.ExternalValueProvider
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.appconfig.DateFormatFactory
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.UUID

/**
 * Posts analytics events to the HTTP analytics endpoint of [configuration] (`url`). Events are
 * queued and posted in batches as a JSON object:
 *
 * ```
 * {"events": [{"name": "Sign in successful", "timestamp": "2024-05-01T09:30:00.250Z",
 *              "attributes": {"EventId": "…", "SessionId": "…", "AppVersion": "1.2", …}}]}
 * ```
 *
 * Each event's attributes are the [externalValueProvider]'s values, the app's identifier and
 * version, the external attributes, the session id and signed-in state, and the event's own
 * attributes (which win on a clash). Session, signed-in state and external attributes are kept in
 * [sharedStateStorage]. A batch that fails is posted again with the next event or at the end of
 * the session; one the server refuses as invalid (4xx) is dropped. Without an endpoint nothing is
 * posted.
 */
class HttpEventLogger(
    private val configuration: HttpAnalyticsConfiguration?,
    private val downloadQueue: IUrlDownloadQueue,
    private val userAgent: String,
    private val sharedStateStorage: SharedStateStorage,
    private val externalValueProvider: ExternalValueProvider,
) : LibraryEventLogger {

    private val lock = Any()
    private val pending = ArrayDeque<JsonObject>()
    private var sending = false

    @Volatile
    private var appValues: Map<String, Any> = emptyMap()

    /** Reads the app's package name, version name and version code for the events. */
    override fun onCreate(context: Context) {
        appValues = try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            buildMap {
                put("AppIdentifier", context.packageName)
                packageInfo.versionName?.let { put("AppVersion", it) }
                put("AppBuild", PackageInfoCompat.getLongVersionCode(packageInfo).toString())
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.warn(e)
            mapOf("AppIdentifier" to context.packageName)
        }
    }

    override fun onEvent(event: Event) {
        val url = configuration?.url
        if (url == null) {
            Log.debug { "No HTTP analytics endpoint, event not sent: ${event.name}" }
            return
        }
        val attributes = LinkedHashMap<String, Any?>()
        attributes.putAll(externalValueProvider.externalValues())
        attributes.putAll(appValues)
        attributes.putAll(externalAttributes())
        sharedStateStorage[SESSION_ID_KEY]?.let { attributes["SessionId"] = it }
        sharedStateStorage[SIGNED_IN_KEY]?.let { attributes["SignedIn"] = it }
        attributes.putAll(synchronized(event.attributes) { LinkedHashMap(event.attributes) })

        val eventJson = JsonObject().apply {
            addProperty("name", event.name)
            addProperty("timestamp", DateFormatFactory.millisecondsWithZDateFormat().format(event.timestamp))
            add("attributes", AnalyticsJsonWrapper(attributes).toJsonObject())
        }
        synchronized(lock) {
            pending.addLast(eventJson)
            while (pending.size > MAX_PENDING_EVENTS) {
                pending.removeFirst()
            }
        }
        send(url)
    }

    override fun startSession() {
        sharedStateStorage[SESSION_ID_KEY] = UUID.randomUUID().toString()
    }

    /** Continues the current session, or starts one when there is none. */
    override fun resumeSession() {
        synchronized(sharedStateStorage) {
            if (sharedStateStorage[SESSION_ID_KEY] == null) {
                sharedStateStorage[SESSION_ID_KEY] = UUID.randomUUID().toString()
            }
        }
    }

    /** Posts the events still waiting, while the app is being left. */
    override fun endSession() {
        configuration?.url?.let { send(it) }
    }

    override fun setSignedIn(isSignedIn: Boolean) {
        sharedStateStorage[SIGNED_IN_KEY] = isSignedIn
    }

    override fun addExternalAttributes(attributes: Map<String, Any>) {
        synchronized(sharedStateStorage) {
            sharedStateStorage[EXTERNAL_ATTRIBUTES_KEY] = externalAttributes() + attributes
        }
    }

    override fun removeExternalAttribute(externalAttribute: String) {
        synchronized(sharedStateStorage) {
            sharedStateStorage[EXTERNAL_ATTRIBUTES_KEY] = externalAttributes() - externalAttribute
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun externalAttributes(): Map<String, Any> =
        sharedStateStorage[EXTERNAL_ATTRIBUTES_KEY] as? Map<String, Any> ?: emptyMap()

    /** Posts the oldest waiting events, unless a post is already under way. */
    private fun send(url: URL) {
        val batch = synchronized(lock) {
            if (sending || pending.isEmpty()) return
            sending = true
            List(minOf(pending.size, MAX_BATCH_SIZE)) { pending.removeFirst() }
        }
        val body = JsonObject().apply {
            add("events", JsonArray().apply { batch.forEach { add(it) } })
        }
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json; charset=utf-8"
        download.setRequestHeader("User-Agent", userAgent)
        download.useCache = false
        download.bytesToUpload = body.toString().toByteArray(Charsets.UTF_8)
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val status = download.httpStatusCode
                val sent = success && status / 100 == 2
                val refused = success && status / 100 == 4 && status != 408 && status != 429
                synchronized(lock) {
                    sending = false
                    if (!sent && !refused) {
                        // Put back in front, in order, so the next post retries them first.
                        batch.asReversed().forEach { pending.addFirst(it) }
                        while (pending.size > MAX_PENDING_EVENTS) {
                            pending.removeLast()
                        }
                    }
                }
                when {
                    sent -> send(url)
                    refused -> Log.warn { "Analytics endpoint refused ${batch.size} events (HTTP $status)" }
                    else -> Log.debug { "Posting ${batch.size} analytics events failed (HTTP $status): $exception" }
                }
            }
        }
        downloadQueue.queueDownload(download)
    }

    private companion object {
        const val SESSION_ID_KEY = "analytics.session_id"
        const val SIGNED_IN_KEY = "analytics.signed_in"
        const val EXTERNAL_ATTRIBUTES_KEY = "analytics.external_attributes"
        const val MAX_BATCH_SIZE = 50
        const val MAX_PENDING_EVENTS = 1000
    }
}
