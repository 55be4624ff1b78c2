/*
 * Tracks reading of one active edition at a time and turns reader analytics events into book-level
 * log events. onDidOpenEdition must be called first: it sets the active book and creates a fresh
 * page State under its guid. onAnalyticsEvent then drops any event whose IssueGuid does not match
 * that edition's UUID, logs page changes and emits on didCompleteEdition when the last page is
 * reached. A destroy event clears the active book and its state, and a forward move of one page
 * also sends a page display event through the ad manager.
 */
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.InternalAccessor
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

import org.json.JSONArray
import org.json.JSONObject

class EditionsEventLogger(private val adManager: AdManager) : AnalyticsListener {
    /**
     * Set only by onDidOpenEdition and cleared by the destroy event; while it is null, every
     * incoming analytics event is ignored.
     */
    private var activeBook: BookLibraryEntry? = null
    private val bookEventLogger = Provider.bookEventLogger
    /**
     * Page tracking per book guid, created on open and removed on destroy; a navigation event with
     * no entry here is sent as an error report.
     */
    private val states = mutableMapOf<Guid, State>()
    /**
     * Emits the book guid whenever a navigation event's page number text equals its page count
     * text, so it can fire more than once in one reading session.
     */
    private val didCompleteEditionSubject = PublishSubject.create<Guid>()
    val didCompleteEdition: Observable<Guid> = didCompleteEditionSubject
    /**
     * Copied into every page display event after guid and pages, so a key named "guid" or "pages"
     * overwrites those values.
     */
    var extraAttributes: Map<String, Any>? = null

    /**
     * Any exception is logged and reported here rather than thrown, so a failed send never stops
     * the navigation handling that called it.
     */
    private fun logPageDisplayEvent(bookLibraryEntry: BookLibraryEntry, pageCount: Int) {
        try {
            val eventId = JSONArray()
            eventId.put("edition")
            eventId.put("page")
            eventId.put("display")

            val attributes = JSONObject()
            attributes.put("guid", bookLibraryEntry.guid.toString())
            attributes.put("pages", pageCount)
            extraAttributes?.let { extraAttributes ->
                extraAttributes.keys.forEach {
                    attributes.put(it, extraAttributes[it])
                }
            }
            InternalAccessor.addAnalyticsEventInternal(adManager, "book", eventId, attributes)
        } catch (e: Exception) {
            Log.error("Cannot log page display event", e)
            RichieErrorReporting.sendErrorReport(e)
            return
        }
    }

    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        // A local copy allows the null check to smart-cast, and it keeps the guid usable after the
        // field is cleared in the destroy branch.
        val activeBook = activeBook
        if (activeBook == null) {
            Log.warn { "Event for book that's not active: $event" }
            return
        }

        val uuidInEvent = event.parameters["IssueGuid"] as String?
        if (uuidInEvent == null) {
            Log.warn { "No UUID found in event: $event" }
            return
        }

        val edition = activeBook.edition
        if (edition == null) {
            Log.warn { "No edition UUID found in book: ${activeBook.guid}" }
            return
        }
        val uuidInBook = edition.uuid
        if (uuidInBook == null) {
            Log.warn { "No edition UUID found in book: ${activeBook.guid}" }
            return
        }
        val editionUuidInBook = uuidInBook.toString()

        // The IssueGuid parameter is compared as text with the UUID's toString form, so any
        // difference in formatting counts as a mismatch.
        if (uuidInEvent != editionUuidInBook) {
            Log.warn { "UUIDs don't match. Got '$uuidInEvent', expected '$editionUuidInBook'" }
            return
        }

        when (event.name) {
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE -> {
                val pageNumberInEvent = event.parameters["IssuePageNumber"] as String?
                if (pageNumberInEvent == null) {
                    Log.warn { "Page number not received: $event" }
                    return
                }

                val pageCountInEvent = event.parameters["IssuePageCount"] as String?
                if (pageCountInEvent == null) {
                    Log.warn { "Page count not received: $event" }
                    return
                }

                // The values are compared as strings: "12" and "12" complete the edition, but "12"
                // and "012" do not.
                if (pageNumberInEvent == pageCountInEvent) {
                    didCompleteEditionSubject.onNext(activeBook.guid)
                }

                logger {
                    logEvent("Did change book page", activeBook.guid, BookType.Text.Edition, mapOf("BookCurrentPage" to pageNumberInEvent, "BookTotalPages" to pageCountInEvent))
                }

                // The page change has already been logged above even when no state exists; only
                // the page display tracking below needs the state.
                val state = states[activeBook.guid]
                if (state == null) {
                    Log.warn("No state available for GUID on navigation event: ${activeBook.guid}")
                    RichieErrorReporting.sendErrorReport("No state available on navigation event", "Extra info", mapOf("GUID" to activeBook.guid.toString()))
                    return
                }

                // A value that cannot be parsed becomes -1, which hasCurrentPage treats as
                // unknown, so the next event cannot count as a forward step from it.
                val page = try {
                    pageNumberInEvent.toInt()
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                } ?: -1
                val pageCount = try {
                    pageCountInEvent.toInt()
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                } ?: -1
                // A page display is logged only when the reader moved forward by exactly one page
                if (state.hasCurrentPage && state.currentPageCount == pageCount && state.currentPageNumber + 1 == page) {
                    logPageDisplayEvent(activeBook, pageCount)
                }

                // The state is updated after the check so that the comparison uses the previous
                // page, and it is updated even when the values are -1.
                state.currentPageNumber = page
                state.currentPageCount = pageCount
            }
            AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY -> {
                logger {
                    logEvent("Did end reading book", activeBook.guid, BookType.Text.Edition)
                }
                // Only the field is cleared; the local activeBook still supplies the guid used to
                // remove its state.
                this.activeBook = null
                states.remove(activeBook.guid)
            }
            else -> {
                Log.verbose { "Unhandled event: $event" }
            }
        }
    }

    /**
     * A book without an edition is ignored and any active book stays as it was; opening replaces
     * any existing state for the same guid.
     */
    internal fun onDidOpenEdition(bookLibraryEntry: BookLibraryEntry) {
        if (bookLibraryEntry.edition == null) {
            Log.warn { "Book does not contain edition." }
            return
        }

        activeBook = bookLibraryEntry
        states[bookLibraryEntry.guid] = State()
        logger {
            logEvent("Did start reading book", bookLibraryEntry.guid, BookType.Text.Edition)
        }
    }

    /**
     * A value of -1 in either field means no page has been recorded yet.
     */
    data class State(var currentPageNumber: Int = -1, var currentPageCount: Int = -1) {
        val hasCurrentPage: Boolean
            get() = currentPageNumber != -1 && currentPageCount != -1
    }

    /**
     * Runs the block on the logger once the provider delivers it; if the optional is empty, the
     * event is dropped without any log.
     */
    private fun logger(function: BookEventLogger.() -> Unit) {
        bookEventLogger.get { optional ->
            optional.value?.function()
        }
    }
}
