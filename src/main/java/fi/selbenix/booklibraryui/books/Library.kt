package fi.selbenix.booklibraryui.books

import fi.selbenix.ads.AdManager
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.File

/**
 * The EPUB books on the device: one folder of [directory] per book guid (see [Book]). Books
 * downloaded in earlier runs are found by [startLoadingBooksFromDisk]; every listener is called
 * once that is done. The books' ads ([bookAds]) are placed by the ad service's ad placements
 * ([adPlacementsUrl], [adInfoUrl]; kept for an hour, also on the device) and loaded by
 * [adManager] into each book's folder. Used on the main thread.
 */
class Library(
    private val directory: File,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val adManager: AdManager,
    appIdentifier: String,
    adPlacementsUrl: String,
    adInfoUrl: String,
) {
    private val adPlacementProvider = AdPlacementsStore(
        AdPlacementsDownloader(UiThreadExecutor, ExecutorPool.networkCpuPool, downloadQueue, appIdentifier, adPlacementsUrl, adInfoUrl),
        PerBookAdPlacementsStore(File(directory, "ad-placements"), UiThreadExecutor, ExecutorPool.fsExecutor),
        AD_PLACEMENTS_VALIDITY_MS,
        UiThreadExecutor,
    )

    private val booksByGuid = LinkedHashMap<Guid, Book>()
    private val listeners = mutableListOf<() -> Unit>()

    /** The books of the library: those found on the device and those made in this run. */
    val books: List<Book>
        get() = booksByGuid.values.toList()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /** Finds the books whose download has started in an earlier run, then tells the listeners. */
    fun startLoadingBooksFromDisk() {
        ExecutorPool.fsExecutor.execute {
            val guids = directory.listFiles().orEmpty()
                .filter { File(it, "book.json").isFile }
                .mapNotNull { Guid.newGuid(it.name) }
            UiThreadExecutor.execute {
                guids.forEach { guid -> if (guid !in booksByGuid) booksByGuid[guid] = newBook(guid) }
                listeners.toList().forEach { it() }
            }
        }
    }

    fun book(guid: Guid): Book? = booksByGuid[guid]

    /** The book of [guid], made when the library has none yet. */
    fun createBook(guid: Guid): Book {
        Assertions.assertMainThread()
        return booksByGuid.getOrPut(guid) { newBook(guid) }
    }

    /** Stops the loading of the book of [guid] and removes it with its files. */
    fun deleteBook(guid: Guid) {
        Assertions.assertMainThread()
        booksByGuid.remove(guid)?.delete()
    }

    /** The ads of the book [guid] for the reader, loaded into the book's folder. */
    fun bookAds(guid: Guid): BookAds = BookAds(guid, adPlacementProvider, adManager, File(File(directory, guid.toString()), "ads"))

    private fun newBook(guid: Guid) = Book(guid, File(directory, guid.toString()), downloadFactory, downloadQueue)

    private companion object {
        const val AD_PLACEMENTS_VALIDITY_MS = 60 * 60 * 1000L
    }
}
