/*
 * Keeps the single process-wide library content feed and tells subscribers when it changes.
 * configure stores the dependencies and triggers the first load; libraryContentFeedUpdated reloads
 * later and needs configure to have run first, because it reads the lateinit fields. Each load
 * parses the file on the background executor and passes the result to updateListeners on the main
 * executor, which pushes it into the BehaviorSubject, completes initialLoadCompleted once and
 * calls the registered callbacks.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.isContentFeedEnabled
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

public object LibraryContentFeedHolder {
    private var appconfigStore: AppconfigStore? = null
    private lateinit var contentFeedFile: File
    private lateinit var sorting: LibraryContentFeedSorting
    private lateinit var mainExecutor: Executor
    private lateinit var backgroundExecutor: Executor

    // Without an appconfig the content feed is treated as enabled
    private val isContentFeedEnabled: Boolean
        get() = appconfigStore?.appconfig?.isContentFeedEnabled ?: true

    private val listeners = mutableSetOf<(LibraryContentFeed?) -> Unit>()

    private val feed: BehaviorSubject<LibraryContentFeed?> =
        BehaviorSubject.create<LibraryContentFeed?>()

    private val initialLoadCompletedSubject: SingleSubject<Unit> = SingleSubject.create()

    public val initialLoadCompleted: Single<Unit> = initialLoadCompletedSubject

    public val currentFeed: CurrentValueObservable<LibraryContentFeed?> =
        CurrentValueObservable<LibraryContentFeed?>(feed)

    private fun updateListeners(feed: LibraryContentFeed?) {
        // A null result (missing file or disabled feed) does not clear the subject, so the
        // listeners below get the last loaded feed, or null if none was ever loaded.
        if (feed != null) LibraryContentFeedHolder.feed.onNext(feed)

        // The first update completes the initial load even when it produced no feed.
        if (!initialLoadCompletedSubject.hasValue()) {
            initialLoadCompletedSubject.onSuccess(Unit)
        }

        // make a copy of listeners to make listeners addition safe
        listeners.toSet().forEach { listener -> listener(LibraryContentFeedHolder.feed.value) }
    }

    public fun addListener(listener: (LibraryContentFeed?) -> Unit) {
        listeners.add(listener)
    }

    public fun configure(
        appconfigStore: AppconfigStore,
        libraryContentFeedFile: File,
        sorting: LibraryContentFeedSorting,
        mainExecutor: Executor,
        backgroundExecutor: Executor,
    ) {
        this.appconfigStore = appconfigStore
        this.contentFeedFile = libraryContentFeedFile
        this.sorting = sorting
        this.mainExecutor = mainExecutor
        this.backgroundExecutor = backgroundExecutor

        updateLibraryContentFeedAndNotify(libraryContentFeedFile)
    }

    public fun getHasLibraryContentFeed(): Boolean {
        // When the feed is disabled this reports true whether or not a feed was ever loaded.
        if (isContentFeedEnabled) {
            return feed.hasValue()
        }

        return true
    }

    public fun libraryContentFeedUpdated() {
        updateLibraryContentFeedAndNotify(contentFeedFile)
    }

    public fun removeListener(listener: (LibraryContentFeed?) -> Unit) {
        listeners.remove(listener)
    }

    private fun updateLibraryContentFeedAndNotify(file: File) {
        if (isContentFeedEnabled) {
            // Parse on the background executor, notify on the main executor
            backgroundExecutor.execute {
                val feed =
                    if (file.exists()) {
                        LibraryContentFeed.parse(file, sorting)
                    } else {
                        null
                    }

                mainExecutor.execute { updateListeners(feed) }
            }
        } else {
            // No executor is used here, so listeners are notified synchronously on the calling
            // thread.
            updateListeners(null)
        }
    }
}
