package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.audioGuid
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.library.textGuid
import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single

/**
 * Opens the library's items for the user. Before anything opens, the access check decides
 * ([BookOpeningAccessCheck]: free items, the user's token, the access server), then the host's
 * [bookOpening], if any, has the last word (e.g. showing its paywall for a denied item). An opened
 * item gets a library entry, is marked accessed now and is put on the reading list.
 * [editionsEventLogger] is the Editions analytics of the app, when it has Editions.
 */
class BookLoadingController(
    private val bookLibrary: BookLibrary,
    private val tokenProvider: TokenProvider,
    private val bookOpening: BookOpening?,
    private val readingListController: ReadingListController,
    private val lastAccessedStore: LastAccessedStore,
    private val bookOpeningAccessCheck: BookOpeningAccessCheck,
    private val editionsEventLogger: EditionsEventLogger?,
) {
    /**
     * Opens the audio of [metadata] in the player, at [position] or where the player left it. The
     * audiobook must be loaded in the audiobook library; otherwise nothing opens.
     */
    fun openAudiobook(metadata: Metadata, activity: Activity?, position: Position? = null) {
        val audio = (metadata as? CombinedBookMetadata)?.audio ?: metadata
        openingPolicy(audio, BookType.Audio).subscribeBy { policy ->
            if (policy != BookOpeningPolicy.ALLOW) {
                Log.debug { "Not opening audiobook ${audio.guid}: $policy" }
                return@subscribeBy
            }
            val entry = bookLibrary.getOrCreateLibraryEntry(audio)
            didOpen(metadata)
            val context = activity ?: return@subscribeBy
            val intent = entry.audiobookIntent(context, position, audio)
            if (intent == null) {
                Log.warn { "Audiobook ${audio.guid} is not loaded, cannot open it" }
            } else {
                context.startActivity(intent)
            }
        }
    }

    /** Removes the [bookType] format of [metadata] (its audio, or its text) from the library. */
    fun deleteLibraryEntry(metadata: Metadata, bookType: BookType) {
        val guid = when (bookType) {
            BookType.Audio -> metadata.audioGuid
            is BookType.Text -> metadata.textGuid
        } ?: return
        bookLibrary.delete(listOf(guid))
    }

    /** The access check's policy for [metadata], then the host's answer to it. */
    private fun openingPolicy(metadata: Metadata, bookType: BookType): Single<BookOpeningPolicy> =
        tokenProvider.token(TokenProvider.RequestReason.NoToken(metadata.guid.uuid), TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD)
            .flatMap { token -> bookOpeningAccessCheck.checkAccess(metadata, token.value) }
            .flatMap { policy -> bookOpening?.onWillOpenBook(metadata, bookType, policy) ?: Single.just(policy) }

    private fun didOpen(metadata: Metadata) {
        lastAccessedStore.setLastAccessDate(metadata.guids())
        if (!readingListController.contains(metadata.guid)) {
            readingListController.add(listOf(metadata.guid))
        }
    }
}
