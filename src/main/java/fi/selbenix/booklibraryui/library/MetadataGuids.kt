package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Guid

/** The guids of the items behind [metadata]: both parts of a combined book, else its own guid. */
fun guids(metadata: Metadata): List<Guid> = when (metadata) {
    is CombinedBookMetadata -> listOf(metadata.text.guid, metadata.audio.guid).distinct()
    else -> listOf(metadata.guid)
}

@JvmName("guidsOf")
fun Metadata.guids(): List<Guid> = guids(this)

/** True when the read books list holds any of [guids]; false without a list. */
fun isAnyCompleted(readBooksListStore: ReadBooksListStore?, guids: Collection<Guid>): Boolean =
    readBooksListStore != null && guids.any { readBooksListStore.isCompleted(it) }

@JvmName("isAnyCompletedIn")
fun ReadBooksListStore?.isAnyCompleted(guids: Collection<Guid>): Boolean = isAnyCompleted(this, guids)

/** The guids of every item in the list (both parts of a combined book), each once. */
fun List<Metadata>.allGuids(): List<Guid> = flatMap { guids(it) }.distinct()
