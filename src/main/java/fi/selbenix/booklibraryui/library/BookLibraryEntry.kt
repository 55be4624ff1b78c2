package fi.selbenix.booklibraryui.library

import android.content.Context
import android.content.Intent
import fi.selbenix.booklibraryui.Edition
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.Position
import fi.selbenix.booklibraryui.audiobooks.PositionPlaybackInfo
import fi.selbenix.booklibraryui.entitlements.FailureReason
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import java.util.UUID

/**
 * One item of the user's book library: a book (its text, its audiobook or both), an album or a
 * podcast, by its guid. [editionsId] is the Editions issue of an e-paper book, [secondaryGuid] the
 * guid of the item's other format. The downloaded content itself lives in the format libraries,
 * which the entry reaches through its [Delegate] (the [BookLibrary]).
 */
class BookLibraryEntry(
    private val delegate: Delegate,
    override val guid: Guid,
    editionsId: UUID? = null,
    secondaryGuid: Guid? = null,
    kind: MediaKind? = null,
) : Item {
    /** What an entry needs from the library that holds it. */
    interface Delegate {
        /** The audiobook of [guid] in the audiobook library, if there is one. */
        fun audiobook(guid: Guid): Audiobook?

        /** Called when the entry's links changed, so it can be stored again. */
        fun onEntryChanged(entry: BookLibraryEntry)
    }

    /** The formats an entry's content is loaded in. */
    enum class Type { EPUB, EPUB3, EDITION, AUDIOBOOK }

    /** What happened to the loading of one format ([type]) of [bookLibraryEntry]. */
    sealed class LoadingEvent {
        abstract val bookLibraryEntry: BookLibraryEntry
        abstract val type: Type

        /** A load was asked for and is about to start. */
        data class LoadWillStart(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** The load has started. */
        data class LoadDidStart(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** The load could not be started. */
        data class LoadStartFailed(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** More of the content is on disk: [bytesDownloaded] of [bytesExpected]. */
        data class DownloadProgress(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: Type,
            val bytesDownloaded: Long,
            val bytesExpected: Long,
        ) : LoadingEvent()

        /** Everything is on disk. */
        data class LoadCompleted(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** The load ended in [failureReason]. */
        data class LoadFailed(
            override val bookLibraryEntry: BookLibraryEntry,
            override val type: Type,
            val failureReason: FailureReason,
        ) : LoadingEvent()

        /** The load was stopped before it ended. */
        data class LoadStopped(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()

        /** The content became presentable (it can be opened, e.g. enough of it is loaded) or stopped being so. */
        data class ChangedPresentationState(override val bookLibraryEntry: BookLibraryEntry, override val type: Type) : LoadingEvent()
    }

    var editionsId: UUID? = editionsId
        private set

    var secondaryGuid: Guid? = secondaryGuid
        private set

    /** Items stored before kinds were kept are books. */
    override val kind: MediaKind = kind ?: MediaKind.BOOK

    /** The Editions issue of the entry, when it is an e-paper book. */
    val edition: Edition?
        get() = editionsId?.let { Edition(it) }

    val audiobook: Audiobook?
        get() = delegate.audiobook(guid)

    /** The live player of the entry's audiobook, null when it has none (none is made). */
    fun existingAudiobookPlayer(): AudiobookPlayer? {
        val audiobook = audiobook ?: return null
        val audiobookLibrary = Provider.audiobookLibrary.get() ?: return null
        return if (audiobookLibrary.hasAudiobookPlayer(audiobook)) audiobookLibrary.audiobookPlayer(audiobook) else null
    }

    /** The player activity intent of the entry's audiobook, null while it has nothing to play. */
    fun audiobookIntent(context: Context, position: Position? = null, metadata: Metadata? = null): Intent? =
        audiobook?.intentForPlayerActivity(context, position, metadata)

    fun playbackInfoAtPosition(position: Position): PositionPlaybackInfo? =
        audiobook?.playbackInfoAtPosition(position)

    /** Links the entry to its Editions issue and its other format; unchanged values are kept. */
    fun link(editionsId: UUID? = this.editionsId, secondaryGuid: Guid? = this.secondaryGuid) {
        if (editionsId == this.editionsId && secondaryGuid == this.secondaryGuid) return
        this.editionsId = editionsId
        this.secondaryGuid = secondaryGuid
        delegate.onEntryChanged(this)
    }

    internal fun toLocalItem(): LocalItem = LocalItem(guid, editionsId, secondaryGuid, kind)

    override fun toString(): String = "BookLibraryEntry(guid=$guid, kind=$kind, editionsId=$editionsId, secondaryGuid=$secondaryGuid)"
}
