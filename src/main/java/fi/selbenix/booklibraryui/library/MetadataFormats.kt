package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.metadata.CombinedBookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/** The guid of the item's text (EPUB, EPUB3 or Editions issue), null when it has none. */
val Metadata.textGuid: Guid?
    get() = when (this) {
        is CombinedBookMetadata -> text.guid
        else -> guid.takeIf { hasEpub || hasEpub3 || hasEdition }
    }

/** The guid of the item's audio, null when it has none. */
val Metadata.audioGuid: Guid?
    get() = when (this) {
        is CombinedBookMetadata -> audio.guid
        else -> guid.takeIf { hasAudio }
    }
