package fi.selbenix.booklibraryui.books

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

/**
 * An EPUB book of the [Library], by its [guid], and the reading position it is at
 * ([positionMarker], null before the first page is laid out), as the reader's UI events name it.
 *
 * Its files are in [directory]: `book.json` (the [version] and URL of the download, written when
 * the download starts), `book.epub.download` (the encrypted file as it downloads) and, once it is
 * downloaded and decrypted, [file]. The server sends the file encrypted with AES in CBC mode
 * (PKCS #7 padding) under the key and IV of the book's download info (base64). Changes of the
 * download reach [listener] on the main thread. Used on the main thread.
 */
class Book internal constructor(
    val guid: Guid,
    private val directory: File,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
) {
    /** Told of the book's download on the main thread. */
    interface Listener {
        /** More of the file is on the device ([loadingState]), or the loading started. */
        fun onLoadingStateChanged(book: Book)

        /** The book is downloaded and decrypted: [file] can be opened. */
        fun onLoadingSucceeded(book: Book)

        /** The loading was stopped ([stopLoading]). */
        fun onLoadingStopped(book: Book)

        /** The loading failed: the download, or the decryption (a wrong key) of the file. */
        fun onLoadingFailed(book: Book, error: Throwable)
    }

    /** How much of the file is on the device; the length is -1 while the server has not told it. */
    data class LoadingState(val totalBytesDownloaded: Long, val totalExpectedByteLength: Long)

    enum class DiskState { UNDOWNLOADED, PARTIALLY_DOWNLOADED, DOWNLOADED }

    var positionMarker: PositionMarker? = null

    var listener: Listener? = null

    /** The decrypted EPUB file; it exists once the book is [DiskState.DOWNLOADED]. */
    val file: File = File(directory, "book.epub")

    private val infoFile = File(directory, "book.json")
    private val downloadFile = File(directory, "book.epub.download")
    private var download: URLDownload? = null

    /** Non-null while the book is loading. */
    var loadingState: LoadingState? = null
        private set

    /** The server's version of the downloaded (or downloading) file; null before the first download. */
    val version: Int?
        get() = storedInfo()?.optInt(KEY_VERSION)

    val diskState: DiskState
        get() = when {
            file.isFile -> DiskState.DOWNLOADED
            infoFile.isFile -> DiskState.PARTIALLY_DOWNLOADED
            else -> DiskState.UNDOWNLOADED
        }

    /** Downloads the file of [version] from [url] and decrypts it with [key] and [iv]. */
    fun startDownload(url: URL, version: Int, key: String, iv: String) {
        if (loadingState != null) {
            Log.warn { "Book $guid is already loading" }
            return
        }
        directory.mkdirs()
        val info = JSONObject().put(KEY_VERSION, version).put(KEY_URL, url.toString())
        if (!Helpers.saveStringToDisk(infoFile, info.toString())) {
            listener?.onLoadingFailed(this, IOException("Cannot write $infoFile"))
            return
        }
        download(url, key, iv)
    }

    /** Downloads again the file whose download was stopped, from the URL it was started with. */
    fun continueDownload(key: String, iv: String) {
        if (loadingState != null) {
            Log.warn { "Book $guid is already loading" }
            return
        }
        val url = storedInfo()?.optString(KEY_URL)?.takeIf { it.isNotEmpty() }
        if (url == null) {
            listener?.onLoadingFailed(this, IOException("No download of $guid to continue"))
            return
        }
        download(URL(url), key, iv)
    }

    /** Stops the loading; the book stays partially downloaded and can be continued. */
    fun stopLoading() {
        val running = download ?: return
        download = null
        loadingState = null
        running.cancel()
        downloadFile.delete()
        listener?.onLoadingStopped(this)
    }

    /** Stops any loading and removes the book's files. */
    internal fun delete() {
        stopLoading()
        directory.deleteRecursively()
    }

    private fun download(url: URL, key: String, iv: String) {
        val download = downloadFactory.downloadToFile(url, downloadFile)
        this.download = download
        loadingState = LoadingState(0, -1)
        download.listener = object : URLDownload.Listener() {
            override fun onProgress(download: URLDownload, receivedBytes: Long, expectedBytes: Long) {
                if (this@Book.download !== download) return
                loadingState = LoadingState(receivedBytes, expectedBytes)
                listener?.onLoadingStateChanged(this@Book)
            }

            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (this@Book.download !== download) return
                val status = download.httpStatusCode
                if (!success || status / 100 != 2) {
                    finish(exception ?: IOException("HTTP status $status for $url"))
                    return
                }
                ExecutorPool.fsExecutor.execute {
                    val error = decrypt(key, iv)
                    UiThreadExecutor.execute {
                        if (this@Book.download === download) finish(error)
                    }
                }
            }
        }
        listener?.onLoadingStateChanged(this)
        downloadQueue.queueDownload(download)
    }

    private fun finish(error: Throwable?) {
        download = null
        loadingState = null
        downloadFile.delete()
        if (error == null) {
            listener?.onLoadingSucceeded(this)
        } else {
            Log.warn { "Loading book $guid failed: $error" }
            listener?.onLoadingFailed(this, error)
        }
    }

    /** Decrypts the downloaded file into [file]; the error, or null when it is an EPUB (a zip) now. */
    private fun decrypt(key: String, iv: String): Throwable? {
        val temp = File(directory, "book.epub.temp")
        return try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val decoder = Base64.getDecoder()
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(decoder.decode(key), "AES"), IvParameterSpec(decoder.decode(iv)))
            CipherInputStream(downloadFile.inputStream(), cipher).use { input ->
                temp.outputStream().use { input.copyTo(it) }
            }
            val header = temp.inputStream().use { it.readNBytes(4) }
            if (!header.contentEquals(ZIP_HEADER)) throw IOException("The decrypted file of $guid is not an EPUB")
            if (!temp.renameTo(file)) throw IOException("Cannot move $temp to $file")
            null
        } catch (e: IOException) {
            temp.delete()
            e
        } catch (e: GeneralSecurityException) {
            temp.delete()
            e
        } catch (e: IllegalArgumentException) {
            temp.delete()
            e
        }
    }

    private fun storedInfo(): JSONObject? {
        val text = Helpers.loadStringFromDisk(infoFile) ?: return null
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            Log.warn(e)
            null
        }
    }

    override fun toString(): String = "Book(guid=$guid, positionMarker=$positionMarker)"

    private companion object {
        const val KEY_VERSION = "version"
        const val KEY_URL = "url"
        val ZIP_HEADER = byteArrayOf(0x50, 0x4b, 0x03, 0x04)
    }
}
