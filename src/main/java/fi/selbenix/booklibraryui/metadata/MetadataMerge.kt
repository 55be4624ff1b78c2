package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.Guid
import fi.selbenix.common.Log

/**
 * Merge related metadata objects.
 *
 * Candidates for merging are collected from [metadatasToMerge] and they must be present in
 * [metadataSource] for them to get merged. Resulting merged metadatas are returned together with
 * the ones that were not merged.
 *
 * Currently only merging of audiobook format is supported.
 *
 * @param metadatasToMerge collection of metadatas from where metadatas to merge are collected from.
 *  Could be for example metadatas already loaded to viewcontroller.
 * @param metadataSource metadatas which need to be present for the merge, could be for example all
 *  downloaded books.
 */
public fun mergeMetadataToList(
    metadatasToMerge: Collection<Metadata>,
    metadataSource: Map<Guid, Metadata> = metadatasToMerge.associateBy { it.guid })
    : List<Metadata> {
    // Merged entries are appended in the order of metadatasToMerge.
    val result = mutableListOf<Metadata>()
    // This map temporarily holds additional metadatas in addition to metadataSource. We
    // keep them in this map to prevent them from showing up in library. They are implicit additions
    // which were fetched through merging (optional missing parts of merge)
    val metadataIncludes = mutableMapOf<Guid, Metadata>()
    for (metadata in metadatasToMerge) {
        // Skip metadatas already used as a format of an earlier merge, so they do not appear
        // twice.
        if (metadataIncludes[metadata.guid] != null) continue
        if (metadata !is BookMetadata || !metadata.hasOtherFormats) {
            result.add(metadata)
        } else if (metadata.hasOtherFormats) {
            // A book flagged with other formats but lacking otherFormats is left out of the
            // result.
            val otherFormats = metadata.otherFormats ?: continue

            val audiobook = if (metadata.hasAudio) {
                metadata
            } else {
                // The partner format is used only if its guid is in metadataSource.
                otherFormats.audiobookId?.let { metadataSource[it] }
            }
            // Recording the guid makes a later entry for this format skip.
            audiobook?.also { metadataIncludes[it.guid] = it }

            val epaper = if (metadata.hasEdition) {
                metadata
            } else {
                otherFormats.epaperId?.let { metadataSource[it] }
            }
            epaper?.also { metadataIncludes[it.guid] = it }

            val epub = if (metadata.hasEpub) {
                metadata
            } else {
                otherFormats.epubId?.let { metadataSource[it] }
            }
            epub?.also { metadataIncludes[it.guid] = it }

            val epub3 = if (metadata.hasEpub3) {
                metadata
            } else {
                otherFormats.epub3Id?.let { metadataSource[it] }
            }
            epub3?.also { metadataIncludes[it.guid] = it }

            // Reading format preference is epub3, then epub, then epaper.
            val epubForMerge = epub3 ?: epub ?: epaper

            // Without both an audiobook and a reading format the book is added unmerged, and the
            // found formats stay in metadataIncludes.
            if (audiobook != null && epubForMerge != null) {
                result.add(
                    CombinedBookMetadata(
                        audiobook as BookMetadata,
                        if (epub3 != null) {
                            epub3
                        } else {
                            // We cast values to their respective types since compiler isn't
                            // able to ensure it from previous checks
                            epubForMerge
                        } as BookMetadata
                    ))
            } else {
                result.add(metadata)
            }
        } else {
            Log.warn { "Unhandled metadata: $metadata" }
        }
    }
    return result
}
