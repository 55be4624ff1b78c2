package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import java.net.URL

/**
 * Downloads the appconfig from [url] into [store], conditionally: the ETag of the stored config
 * (kept in [preferences]) goes out as If-None-Match, so an unchanged config is answered with 304.
 * Completions are called on the main thread (the download queue reports there).
 */
class AppconfigDownload<T : Any>(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val store: AppconfigStore<T>,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
) {
    private val completions = mutableListOf<(EtagDownload.Result) -> Unit>()

    /**
     * Starts a download, or joins the one under way, and calls [completion] with its result:
     * SUCCESS when a new config was stored, NOT_MODIFIED when the stored one is current, FAILED
     * when there is no connection, the request failed or the answer is not a valid config.
     */
    fun download(completion: (EtagDownload.Result) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            Log.debug { "No connection, appconfig not downloaded" }
            completion(EtagDownload.Result.FAILED)
            return
        }
        val start = synchronized(completions) {
            completions.add(completion)
            completions.size == 1
        }
        if (!start) return

        val download = downloadFactory.downloadToMemory(url)
        EtagDownload(download, downloadQueue).download(object : EtagDownload.Listener {
            // Without a stored config an ETag would only earn a 304 with nothing to keep.
            override fun currentEtag(): String? =
                if (store.appconfig != null) preferences.getString(ETAG_KEY, null) else null

            override fun onComplete(result: EtagDownload.Result, etag: String?) {
                val outcome = when (result) {
                    EtagDownload.Result.SUCCESS -> {
                        val json = download.responseAsUTF8String
                        if (json != null && store.update(json)) {
                            preferences.edit { putString(ETAG_KEY, etag) }
                            EtagDownload.Result.SUCCESS
                        } else {
                            Log.warn("Invalid appconfig from $url")
                            EtagDownload.Result.FAILED
                        }
                    }
                    else -> result
                }
                finish(outcome)
            }
        })
    }

    private fun finish(result: EtagDownload.Result) {
        val waiting = synchronized(completions) {
            completions.toList().also { completions.clear() }
        }
        waiting.forEach { it(result) }
    }

    private companion object {
        const val ETAG_KEY = "appconfig_etag"
    }
}
