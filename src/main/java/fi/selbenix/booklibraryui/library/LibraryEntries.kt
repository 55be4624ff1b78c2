package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * The library entries of the items behind [metadata] by guid (both parts of a combined book, made
 * when the library has none yet); empty without a library.
 */
fun BookLibrary?.libraryEntries(metadata: Metadata): Map<Guid, BookLibraryEntry> {
    val library = this ?: return emptyMap()
    val parts = when (metadata) {
        is CombinedBookMetadata -> listOf(metadata.text, metadata.audio)
        else -> listOf(metadata)
    }
    return parts.associate { it.guid to library.getOrCreateLibraryEntry(it) }
}

/** The entry of the item's text among [libraryEntries], null when it has no text or no entry. */
fun Metadata.textLibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? =
    textGuid?.let { libraryEntries[it] }

/** The entry of the item's audio among [libraryEntries], null when it has no audio or no entry. */
fun Metadata.audioLibraryEntry(libraryEntries: Map<Guid, BookLibraryEntry>): BookLibraryEntry? =
    audioGuid?.let { libraryEntries[it] }
