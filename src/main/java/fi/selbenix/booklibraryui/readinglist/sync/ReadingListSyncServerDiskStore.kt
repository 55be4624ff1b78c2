/*
 * Persists the server's copy of the reading list as JSON in a single file. read parses the file on
 * the background executor and delivers the result, wrapped in Optional, on the main executor. save
 * serializes and writes on the background executor without waiting or reporting completion, and
 * unlike the event store, nothing is cached in memory.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.common.Helpers
import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.Date
import java.util.concurrent.Executor

class ReadingListSyncServerDiskStore(
        private val itemsFile: File,
        gson: Gson,
        private val backgroundExecutor: Executor,
        private val mainExecutor: Executor) {

    private val gson: Gson

    init {
        this.gson = gson.newBuilder()
                        .registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
                        .registerTypeAdapter(Date::class.java, ReadingListSyncDateDeserializerFactory.create())
                        .create()
    }

    fun read(): Single<Optional<ReadingList>> {
        val subject = SingleSubject.create<Optional<ReadingList>>()

        backgroundExecutor.execute {
            val contents = Helpers.loadStringFromDisk(itemsFile)

            // A parse failure is caught and yields an Optional holding null rather than an error.
            var items: ReadingList? = try {
                gson.fromJson<ReadingList>(contents, ReadingList::class.java)
            } catch (e: Exception) {
                null
            }

            mainExecutor.execute {
                subject.onSuccess(Optional(items))
            }
        }

        return subject
    }

    fun save(readingList: ReadingList) {
        backgroundExecutor.execute {
            val itemsString = gson.toJson(readingList)
            Helpers.saveStringToDisk(itemsFile, itemsString)
        }
    }

}
