package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * True when some format of [item] (its text or its audio) is wholly on the device, by the entries
 * of [libraryMap]. Audio counts when every track is downloaded; text formats are downloaded by the
 * reader libraries, which this build does not have, so only audio is found.
 */
fun isAnythingFullyDownloaded(item: Metadata, libraryMap: Map<Guid, BookLibraryEntry>): Boolean =
    guids(item).any { guid ->
        libraryMap[guid]?.audiobook?.diskState == Audiobook.DiskState.DOWNLOADED
    }
