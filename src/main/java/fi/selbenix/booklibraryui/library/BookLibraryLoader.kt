/*
 * Collects the identifiers of locally stored items from four library sources and turns the
 * matching stored items into library entries. Each source is wrapped as a Single that succeeds
 * once its library has loaded. A source that is not set up succeeds at once with an empty list.
 * The four id collections are passed to localItemStore.load, whose own Single is flattened, and
 * each item it returns becomes a BookLibraryEntry sharing one delegate.
 */
package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.audiobooks.AudiobookLibrary
import fi.selbenix.booklibraryui.books.Library
import fi.selbenix.booklibraryui.epub3.Epub3Library
import fi.selbenix.common.Guid
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

internal class BookLibraryLoader(
    private val epubLibrary: Library,
    private val audiobookLibrary: AudiobookLibrary?,
    private val editionsBooksContext: EditionsBooksContext?,
    private val epub3Library: Epub3Library,
    private val localItemStore: LocalItemStore,
    private val entryDelegate: BookLibraryEntry.Delegate,
) {
    /**
     * Keeps the subscription to the editions init signal made in subscribeToEditionsInit.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Loads entries of local items from all the different library types, without linking them to one another.
     */
    fun load() = Single
        .zip(loadEpubs(), loadAudiobooks(), loadEditions(), loadEpub3s()) {
            // Runs only after all four sources have emitted their ids.
            epubIds, audiobookIds, editionsIds, epub3Ids ->
            localItemStore.load(
                epubIds = epubIds,
                audiobookIds = audiobookIds,
                editionsIds = editionsIds,
                epub3Ids = epub3Ids,
            )
        }
        .flatMap { it }
        .map { localItems ->
            localItems.map { localItem ->
                BookLibraryEntry(
                    delegate = entryDelegate,
                    guid = localItem.guid,
                    editionsId = localItem.editionsId,
                    secondaryGuid = localItem.secondaryGuid,
                    kind = localItem.kind,
                )
            }
        }

    private fun loadAudiobooks(): Single<Collection<Guid>> {
        // The audiobook library is set up apart from the book library; without it there is none.
        val audiobookLibrary = audiobookLibrary ?: return Single.just(emptyList())
        // Loading starts here, and the completion signal then maps to the audiobook keys present
        // at that moment.
        audiobookLibrary.startLoadingAudiobooksFromDisk()
        return audiobookLibrary
            .audiobookLoadingCompleted
            .map { audiobookLibrary.audiobooks.keys }
    }

    private fun loadEditions(): Single<Collection<UUID>> {
        return Single.create(::subscribeToEditionsInit)
    }

    private fun subscribeToEditionsInit(emitter: SingleEmitter<Collection<UUID>>) {
        // Null when either the editions context or its init token is missing.
        val editionsInitCompleted = editionsBooksContext?.initToken?.initCompleted

        if (editionsInitCompleted == null) {
            emitter.onSuccess(emptyList())
            return
        }

        disposeBag.add(editionsInitCompleted.subscribeBy { initCompletion ->
            when (initCompletion) {
                // Downloaded editions are read only after a COMPLETED init; any other completion
                // value gives an empty list.
                EditionsInitToken.InitCompletion.COMPLETED -> emitDownloadedEditionIds(emitter)
                else -> emitter.onSuccess(emptyList())
            }
        })
    }

    private fun emitDownloadedEditionIds(emitter: SingleEmitter<Collection<UUID>>) {
        // The !! holds because this is reached only after initCompleted was found, which needs a
        // non-null context. The ids are read inside the updateFeed callback, after the feed
        // update.
        editionsBooksContext!!.editions.updateFeed {
            val downloadedEditions = editionsBooksContext.editions.downloadedEditionsProvider.downloadedEditions()
            val downloadedEditionsIds = downloadedEditions.map { it.edition.id }
            emitter.onSuccess(downloadedEditionsIds)
        }
    }

    private fun loadEpub3s(): Single<Collection<Guid>> {
        // The books keys are read only after loadLibrary returns, in the main scope.
        return coroutineSingle(Scopes.main) {
            epub3Library.loadLibrary()
            it.onSuccess(epub3Library.books.keys)
        }
    }

    private fun loadEpubs(): Single<Collection<Guid>> {
        return Single.create { emitter ->
            epubLibrary.addListener {
                emitEpubIds(emitter)
            }
            // The listener is added before the disk load starts, so a load that finishes quickly
            // still reaches the emitter.
            epubLibrary.startLoadingBooksFromDisk()
        }
    }

    private fun emitEpubIds(emitter: SingleEmitter<Collection<Guid>>) {
        val epubIds = epubLibrary.books.map { it.guid }
        emitter.onSuccess(epubIds)
    }
}
