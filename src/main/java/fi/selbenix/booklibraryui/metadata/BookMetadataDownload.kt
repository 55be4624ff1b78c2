/*
 * Builds the metadata address for one guid under a prefix, fetches it into memory through an
 * ETag-aware download on the queue, and on success extracts the "data" object and writes it to the
 * metadata file. The work is exposed as a Single, with download wrapping performDownload. The
 * delegate supplies the stored etag and forwards new ones to the caller's callback. Parsing and
 * the disk write run on the background scheduler, and the Single completes back on the main
 * scheduler.
 */
package fi.selbenix.booklibraryui.metadata

import android.net.Uri
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.Helpers
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import org.json.JSONObject
import java.io.File
import java.net.URL

class BookMetadataDownload(
    private val downloadQueue: IUrlDownloadQueue,
    private val downloadFactory: UrlDownloadFactory,
    private val prefixUrl: URL,
    private val guid: Guid,
    private val metadataFile: File,
    private val etag: String?,
    private val mainScheduler: Scheduler,
    private val backgroundScheduler: Scheduler
) {

    /**
     * The etagUpdate callback receives each value passed to the delegate's setEtag, so the caller
     * can persist it for later requests.
     */
    fun download(etagUpdate: (String) -> Unit): Single<EtagDownload.Result> {
        return Single.create { emitter ->
            performDownload(emitter, etagUpdate)
        }
    }

    private fun performDownload(
        emitter: SingleEmitter<EtagDownload.Result>,
        etagUpdate: (String) -> Unit
    ) {
        // Example: a prefix ending in /api gives .../api/metadata/<guid>.json, with the guid taken
        // from its string form.
        val urlAsString = Uri.parse(prefixUrl.toString())
            .buildUpon()
            .appendPath("metadata")
            .appendPath("$guid.json")
            .build()
            .toString()
        val metadataUrl = URL(urlAsString)
        val download = downloadFactory.downloadToMemory(metadataUrl)
        val etagDownload = EtagDownload(download, downloadQueue)
        etagDownload.download(object : EtagDownload.Delegate {
            override fun onDownloadCompleted(
                download: URLDownload,
                result: EtagDownload.Result
            ) {
                // Only SUCCESS parses and saves the body; any other result is emitted unchanged
                // and the existing file is left alone.
                if (result == EtagDownload.Result.SUCCESS) {
                    Single.just(Unit)
                        .observeOn(backgroundScheduler)
                        .map {
                            // An invalid body, a missing "data" key or a failed write throws
                            // inside map, which reaches the error handler and fails the Single.
                            val json = JSONObject(download.responseAsUTF8String).getJSONObject("data")
                            Helpers.saveStringToDisk(metadataFile, json.toString())
                        }
                        .observeOn(mainScheduler)
                        .subscribeBy({
                            emitter.onError(it)
                        }, {
                            emitter.onSuccessIfNotDisposed(result)
                        })
                } else {
                    emitter.onSuccessIfNotDisposed(result)
                }
            }

            // Returns the ETag given at construction, which never changes here; new values reach
            // only the etagUpdate callback.
            override fun getEtag(): String? {
                return etag
            }

            override fun setEtag(etag: String) {
                etagUpdate(etag)
            }
        })
    }
}
