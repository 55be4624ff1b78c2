/*
 * Keeps a list of pending reading-list edits in memory and mirrors it to a JSON file. The
 * constructor starts an asynchronous read, whose result replaces the in-memory list and marks the
 * store loaded. allEdits, clear and removeEdits run their work through cachedEventsLoaded so they
 * act on the loaded list, and each change is written back by save. Reading and writing run on the
 * background executor, and loaded results are handed over on the main executor.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.Date
import java.util.concurrent.Executor

class ReadingListEventStore(
        private val eventsFile: File,
        gson: Gson,
        private val backgroundExecutor: Executor,
        private val mainExecutor: Executor) {

    private val gson: Gson
    /**
     * Set to true once the initial read completes; every public operation passes its work as a
     * callback to get on this wrapper.
     */
    private val cachedEventsLoaded = ProviderSingleWrapper<Boolean>()
    private var events: List<IdentifiedReadingListEdit> = emptyList()

    init {
        this.gson = gson.newBuilder()
                        .registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
                        .registerTypeAdapter(Date::class.java, ReadingListSyncDateDeserializerFactory.create())
                        .create()

        // the file is loaded asynchronously; the loaded events are
        // cached and all of client actions wait for load by using this wrapper
        read().subscribeBy { events ->
            this.events = events
            this.cachedEventsLoaded.set(true)
        }
    }

    /**
     * With null, returns the current list unchanged; otherwise merges the given edits, keeping one
     * per content guid and saving the result. Example: stored [A1, B1] plus [A2] gives [A1, B1,
     * A2], reversed [A2, B1, A1], then deduplicated [A2, B1], so the list comes back in reverse
     * order.
     */
    fun allEdits(events: List<IdentifiedReadingListEdit>?): Single<List<IdentifiedReadingListEdit>> {
        val output = SingleSubject.create<List<IdentifiedReadingListEdit>>()

        cachedEventsLoaded.get({
            if (events != null) {
                // the combined list is reversed, so the last edit for each content guid is kept
                this.events = (this.events + events).reversed().distinctBy { it.edit.contentGuid }
                save(this.events)
                output.onSuccess(this.events)
            } else {
                output.onSuccess(this.events)
            }
        })

        return output
    }

    fun clear() {
        cachedEventsLoaded.get({
            this.events = emptyList()
            save(this.events)
        })
    }

    private fun read(): Single<List<IdentifiedReadingListEdit>> {
        val output = SingleSubject.create<List<IdentifiedReadingListEdit>>()

        backgroundExecutor.execute {
            val eventsString = Helpers.loadStringFromDisk(eventsFile)

            // A file that fails to parse becomes null here and is delivered as an empty list.
            var events: IdentifiedReadingListEdits? = try {
                gson.fromJson<IdentifiedReadingListEdits>(eventsString, IdentifiedReadingListEdits::class.java)
            } catch (e: Exception) {
                null
            }

            mainExecutor.execute {
                output.onSuccess(events?.edits ?: emptyList())
            }
        }

        return output
    }

    fun removeEdits(edits: List<IdentifiedReadingListEdit>) {
        cachedEventsLoaded.get({
            // Matching uses equals on the edits, so only entries equal to one passed in are
            // dropped.
            val cleanedEvents = this.events.filter { !edits.contains(it) }
            save(cleanedEvents)
            this.events = cleanedEvents
        })
    }

    private fun save(edits: List<IdentifiedReadingListEdit>) {
        cachedEventsLoaded.get({
            backgroundExecutor.execute {
                val eventsString = gson.toJson(IdentifiedReadingListEdits(edits))

                Helpers.saveStringToDisk(eventsFile, eventsString)
            }
        })
    }
}
