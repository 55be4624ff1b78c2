package fi.selbenix.booklibraryui.audiobooks

import android.graphics.BitmapFactory
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cover images on disk, one file per cover URL (named by the URL's SHA-256). Downloads go to
 * [tempDirectory] first and are moved into [directory] when complete, so a cover file is never partial.
 */
class CoverImageStore(
    private val directory: File,
    private val tempDirectory: File,
    private val downloadQueue: IUrlDownloadQueue,
) {
    /** Where the cover of [url] is (or will be) stored. */
    fun coverImageFile(url: URL): File = File(directory, Helpers.sha256Hash(url.toString()))

    /** Where the old store kept an album's cover, named by album guid. */
    fun legacyCoverImageFile(guid: Guid): File = File(directory, guid.toString())

    /** The stored cover of [url]; downloads it first when it is not on disk yet. */
    fun fetchCoverImage(url: URL): Single<File> {
        val target = coverImageFile(url)
        if (target.exists()) return Single.just(target)
        return Single.create { emitter ->
            tempDirectory.mkdirs()
            directory.mkdirs()
            val temp = File(tempDirectory, target.name)
            val download = downloadQueue.urlDownloadFactory.downloadToFile(url, temp)
            val finished = AtomicBoolean(false)
            download.listener = object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    finished.set(true)
                    val status = download.httpStatusCode
                    if (success && status in 200..299 && temp.renameTo(target)) {
                        emitter.onSuccess(target)
                    } else {
                        temp.delete()
                        emitter.tryOnError(exception ?: IOException("Cover image download failed ($status): $url"))
                    }
                }
            }
            emitter.setCancellable { if (!finished.get()) download.cancel() }
            downloadQueue.queueDownload(download, false)
        }
    }
}

/**
 * The cover to show: that of [primaryUrl] (e.g. the track's), else that of [fallbackUrl] (e.g. the
 * album's), downloaded when needed, with its decoded pixel size. Fails when neither can be had.
 */
fun imageFile(store: CoverImageStore, primaryUrl: URL?, fallbackUrl: URL?): Single<CoverImageFile> {
    val urls = listOfNotNull(primaryUrl, fallbackUrl).distinct()
    if (urls.isEmpty()) return Single.error(IllegalArgumentException("No cover image URL"))
    val first = store.fetchCoverImage(urls[0]).map(::coverImageFileOf)
    return if (urls.size == 1) first else first.onErrorResumeNext { _: Throwable ->
        store.fetchCoverImage(urls[1]).map(::coverImageFileOf)
    }
}

private fun coverImageFileOf(file: File): CoverImageFile {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, options)
    if (options.outWidth <= 0 || options.outHeight <= 0) throw IOException("Not an image: $file")
    return CoverImageFile(file, IntSize(options.outWidth, options.outHeight))
}
