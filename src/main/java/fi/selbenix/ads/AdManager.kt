package fi.selbenix.ads

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream

/**
 * Stands in for the outside ad service's AdManager (the ad SDK itself is not rebuilt here).
 *
 * An ad is loaded from its ad info URL: that JSON ([AdInfo]: `uuid`, `baseURL`) names the ad's
 * package, `<baseURL>/package.zip`, which is unpacked into `<container>/<ad id>/` with the ad info
 * beside it as `ad.json`. An ad that cannot be fetched or unpacked is reported as not loaded.
 * The ad service's mraid.js is downloaded from [mraidUrl] into the app's files; without that URL
 * there is no mraid.js, and the pages that need one get no ads. Analytics events of the ad
 * service go to [eventWriter].
 */
class AdManager(
    context: Context,
    private val appdataNetworking: AppdataNetworking,
    private val mraidUrl: URL?,
    private val eventWriter: EventWriter?,
) {
    /** Hears the result of every load, for any container; registered until removed. */
    abstract class PersistentListener {
        abstract fun onLoaded(identifier: String, containerDir: File)

        abstract fun onLoadFailed(identifier: String, containerDir: File)
    }

    private val listeners = CopyOnWriteArrayList<PersistentListener>()
    private val workDir = File(context.applicationContext.filesDir, "richie-ads")
    private val mraidFile = File(workDir, "mraid.js")

    /** The downloads of each load in progress, by container and ad identifier (main thread only). */
    private val loading = HashMap<Pair<File, String>, URLDownload>()

    init {
        updateMraidFile()
    }

    /** The networking the ad service downloads with; the host reads it through AdsPrivateApi. */
    fun getAppdataNetworking(): AppdataNetworking = appdataNetworking

    /** The ad service's mraid.js, or null while it has not been downloaded. Read through AdsPrivateApi. */
    fun getMraidFile(): File? = mraidFile.takeIf { it.isFile }

    fun addPersistentListener(listener: PersistentListener) {
        listeners.addIfAbsent(listener)
    }

    fun removePersistentListener(listener: PersistentListener) {
        listeners.remove(listener)
    }

    /** True when the ad [identifier] is unpacked in [containerDir]. */
    fun hasLoadedAd(identifier: String, containerDir: File): Boolean = adDir(identifier, containerDir).isDirectory

    /** The loaded ad [identifier] of [containerDir], or null when it is not loaded. */
    fun getAd(identifier: String, containerDir: File): Ad? {
        val dir = adDir(identifier, containerDir)
        return if (dir.isDirectory) Ad(identifier, dir, getMraidFile()) else null
    }

    /**
     * Loads the ad [identifier] from its ad info [url] into [containerDir] and tells every
     * persistent listener the result on the main thread. A positive [priority] puts the downloads
     * ahead of others. A load of the same ad into the same container that is still running is not
     * started again; its result is reported once.
     */
    fun loadAd(identifier: String, url: URL, priority: Int, containerDir: File) {
        UiThreadExecutor.execute {
            val key = containerDir to identifier
            if (loading.containsKey(key)) {
                return@execute
            }
            val download = appdataNetworking.downloadToMemory(url)
            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    if (loading[key] !== download) {
                        return
                    }
                    val adInfo = if (success && download.httpStatusCode in 200..299) parseAdInfo(download.responseAsUTF8String) else null
                    if (adInfo == null) {
                        Log.warn { "Could not get ad info of $identifier from $url: ${download.httpStatusCode} $exception" }
                        finish(key, false)
                    } else {
                        downloadPackage(key, adInfo, priority)
                    }
                }
            })
            loading[key] = download
            appdataNetworking.queueDownload(download, priority > 0)
        }
    }

    /** Stops the loads into [containerDir] (reported as failed) and deletes it with every ad in it. */
    fun deleteContainer(containerDir: File) {
        UiThreadExecutor.execute {
            loading.keys.filter { it.first == containerDir }.forEach { key ->
                loading.remove(key)?.cancel()
                notifyListeners(key, false)
            }
            ExecutorPool.fsExecutor.execute {
                if (!containerDir.deleteRecursively()) {
                    Log.warn { "Could not delete ad container $containerDir" }
                }
            }
        }
    }

    /** Writes an analytics event of the ad service: its name is [eventId]'s parts joined with "/". */
    internal fun addAnalyticsEvent(namespace: String, eventId: JSONArray, attributes: JSONObject) {
        val name = (0 until eventId.length()).joinToString("/") { eventId.optString(it) }
        val event = Event(name)
        event.setAttribute("namespace", namespace)
        attributes.keys().forEach { key ->
            val value = attributes.opt(key)
            event.setAttribute(key, if (value == null || value == JSONObject.NULL) null else jsonValue(value))
        }
        val writer = eventWriter
        if (writer == null) {
            Log.debug { "No analytics writer for ad service event $event" }
            return
        }
        writer.write(event)
    }

    private fun downloadPackage(key: Pair<File, String>, adInfo: AdInfo, priority: Int) {
        val zipFile = try {
            workDir.mkdirs()
            File.createTempFile("package", ".zip", workDir)
        } catch (e: IOException) {
            Log.warn("Cannot make a file for the ad package", e)
            finish(key, false)
            return
        }
        val download = appdataNetworking.downloadToFile(adInfo.packageUrl, zipFile)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (loading[key] !== download) {
                    zipFile.delete()
                    return
                }
                if (!success || download.httpStatusCode !in 200..299) {
                    Log.warn { "Could not download ad package ${adInfo.packageUrl}: ${download.httpStatusCode} $exception" }
                    zipFile.delete()
                    finish(key, false)
                    return
                }
                ExecutorPool.fsExecutor.execute {
                    val unpacked = unpack(zipFile, adInfo, key)
                    zipFile.delete()
                    UiThreadExecutor.execute {
                        if (loading[key] === download) {
                            finish(key, unpacked)
                        }
                    }
                }
            }
        })
        loading[key] = download
        appdataNetworking.queueDownload(download, priority > 0)
    }

    /** Unpacks the package into a temporary folder first, so a half-unpacked ad never counts as loaded. */
    private fun unpack(zipFile: File, adInfo: AdInfo, key: Pair<File, String>): Boolean {
        val (containerDir, identifier) = key
        val target = adDir(identifier, containerDir)
        val temp = File(containerDir, ".$identifier.unpacking")
        return try {
            temp.deleteRecursively()
            if (!temp.mkdirs()) {
                throw IOException("Cannot create $temp")
            }
            val root = temp.canonicalPath + File.separator
            ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val file = File(temp, entry.name)
                    if (!file.canonicalPath.startsWith(root)) {
                        throw IOException("Entry outside the package: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        file.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
            File(temp, "ad.json").writeText(json.encodeToString(AdInfo.serializer(), adInfo))
            target.deleteRecursively()
            if (!temp.renameTo(target)) {
                throw IOException("Cannot move $temp to $target")
            }
            true
        } catch (e: Exception) {
            Log.warn("Could not unpack ad $identifier", e)
            temp.deleteRecursively()
            false
        }
    }

    private fun finish(key: Pair<File, String>, success: Boolean) {
        loading.remove(key)
        notifyListeners(key, success)
    }

    private fun notifyListeners(key: Pair<File, String>, success: Boolean) {
        val (containerDir, identifier) = key
        for (listener in listeners) {
            if (success) listener.onLoaded(identifier, containerDir) else listener.onLoadFailed(identifier, containerDir)
        }
    }

    private fun updateMraidFile() {
        val url = mraidUrl ?: return
        workDir.mkdirs()
        val temp = File(workDir, "mraid.js.download")
        val download = appdataNetworking.downloadToFile(url, temp)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (success && download.httpStatusCode in 200..299 && temp.isFile) {
                    ExecutorPool.fsExecutor.execute {
                        if (!temp.renameTo(mraidFile)) {
                            Log.warn { "Could not store mraid.js in $mraidFile" }
                        }
                    }
                } else {
                    Log.warn { "Could not download mraid.js from $url: ${download.httpStatusCode} $exception" }
                    temp.delete()
                }
            }
        })
        appdataNetworking.queueDownload(download)
    }

    private fun parseAdInfo(text: String): AdInfo? =
        try {
            json.decodeFromString(AdInfo.serializer(), text)
        } catch (e: Exception) {
            Log.warn("Invalid ad info", e)
            null
        }

    private fun adDir(identifier: String, containerDir: File) = File(containerDir, identifier)

    private fun jsonValue(value: Any): Any =
        when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { jsonValue(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
            else -> value
        }

    private object UuidSerializer : KSerializer<UUID> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("fi.selbenix.ads.UUID", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())

        override fun deserialize(decoder: Decoder): UUID {
            val string = decoder.decodeString()
            return try {
                UUID.fromString(string)
            } catch (e: IllegalArgumentException) {
                throw SerializationException("Invalid UUID: $string")
            }
        }
    }

    private companion object {
        val json = JsonSerialization.create { contextual(UUID::class, UuidSerializer) }
    }
}
