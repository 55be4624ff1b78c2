package fi.selbenix.booklibraryui.epub3

import fi.selbenix.common.Assertions
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File
import java.net.URL
import kotlinx.coroutines.withContext

/**
 * The EPUB3 titles on the device: `<guid>.epub` files in [directory] (kept as the server sends
 * them), and the downloads of those that are loading. Used on the main thread.
 */
class Epub3Library(
    private val directory: File,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
) {
    private val downloaded = LinkedHashMap<Guid, File>()
    private val sessions = mutableMapOf<Guid, Epub3DownloadSession>()

    /** The downloaded titles and their files, by guid. */
    val books: Map<Guid, File>
        get() = downloaded.toMap()

    /** Finds the titles downloaded in earlier runs. */
    suspend fun loadLibrary() {
        val found = withContext(CoroutineContexts.fs) {
            directory.listFiles().orEmpty()
                .filter { it.isFile && it.name.endsWith(EXTENSION) }
                .mapNotNull { file -> Guid.newGuid(file.name.removeSuffix(EXTENSION))?.let { it to file } }
        }
        found.forEach { (guid, file) -> downloaded.putIfAbsent(guid, file) }
    }

    /** The running download of [guid], if any. */
    fun session(guid: Guid): Epub3DownloadSession? = sessions[guid]

    /** A new download of the title [guid] from [url]; it replaces (and cancels) a running one. */
    fun downloadSession(guid: Guid, url: URL): Epub3DownloadSession {
        Assertions.assertMainThread()
        sessions.remove(guid)?.cancel()
        directory.mkdirs()
        return Epub3DownloadSession(guid, url, File(directory, "$guid$EXTENSION"), downloadFactory, downloadQueue) { session, success ->
            if (sessions[guid] === session) sessions.remove(guid)
            if (success) downloaded[guid] = File(directory, "$guid$EXTENSION")
        }.also { sessions[guid] = it }
    }

    /** Stops the download of [guid] and removes its file. */
    fun deleteBook(guid: Guid) {
        Assertions.assertMainThread()
        sessions.remove(guid)?.cancel()
        downloaded.remove(guid)
        File(directory, "$guid$EXTENSION").delete()
    }

    private companion object {
        const val EXTENSION = ".epub"
    }
}
