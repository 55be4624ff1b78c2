package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * The metadata of [guids] as [metadata] gives it, each followed by the items of its other formats
 * (a book's audiobook or text) that [metadata] also has; every item appears once, guids without
 * metadata are skipped. The formats are then merged for display (see mergeMetadataToList).
 */
fun metadataWithOtherFormats(guids: Collection<Guid>, metadata: (Guid) -> Metadata?): List<Metadata> {
    val result = LinkedHashMap<Guid, Metadata>()
    for (guid in guids) {
        if (guid in result) continue
        val item = metadata(guid) ?: continue
        result[guid] = item
        if (item is BookMetadata) {
            for (otherGuid in item.otherFormatGuids) {
                if (otherGuid in result) continue
                metadata(otherGuid)?.let { result[otherGuid] = it }
            }
        }
    }
    return result.values.toList()
}

@JvmName("metadataWithOtherFormatsOf")
fun Collection<Guid>.metadataWithOtherFormats(metadata: (Guid) -> Metadata?): List<Metadata> =
    metadataWithOtherFormats(this, metadata)
