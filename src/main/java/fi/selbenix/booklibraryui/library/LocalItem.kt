package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import java.util.UUID

/**
 * A library item kept on this device (one JSON file per item): its guid, the Editions issue id when
 * it is an e-paper book, the guid of its other format (the audiobook of a text, or the reverse) and
 * its kind.
 */
data class LocalItem(
    val guid: Guid,
    val editionsId: UUID? = null,
    val secondaryGuid: Guid? = null,
    val kind: MediaKind? = null,
)
