package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * True when some format of [item] (its text or its audio) is wholly on the device, by the entries
 * of [libraryMap]. Audio counts when every track is downloaded, an EPUB or EPUB3 text when its file is.
 */
fun isAnythingFullyDownloaded(item: Metadata, libraryMap: Map<Guid, BookLibraryEntry>): Boolean =
    guids(item).any { guid ->
        val entry = libraryMap[guid]
        entry?.audiobook?.diskState == Audiobook.DiskState.DOWNLOADED ||
            entry?.epubState == BookLibraryEntry.State.DOWNLOADED ||
            entry?.epub3State == BookLibraryEntry.State.DOWNLOADED
    }
