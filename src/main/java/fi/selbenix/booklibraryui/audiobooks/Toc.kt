package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Single
import java.io.File
import java.net.URL

/**
 * The table of contents of an audiobook, album or playlist: its cover, titles and tracks in play
 * order.
 */
data class Toc(
    val audiobookGuid: String,
    val coverImageFile: File?,
    val coverImageUrl: URL?,
    val info: AudiobookInfo,
    val entries: List<TocEntry>,
) {
    /** The entry after [current] in play order; the first entry when [current] is null, null after the last. */
    fun nextTocEntry(current: TocEntry?): TocEntry? =
        if (current == null) entries.firstOrNull() else entries.getOrNull(current.index + 1)
}

/** One track of a [Toc]. [duration] is in seconds, [index] the position in the TOC. */
data class TocEntry(
    val duration: Int,
    val title: String?,
    val artist: String?,
    val index: Int,
    val guid: Guid,
    val coverImagePath: File?,
    val coverImageUrl: URL?,
    val trackStateIsDownloaded: Boolean,
) {
    /** Whether the track plays from its offline copy. */
    val isAvailableOffline: Boolean
        get() = trackStateIsDownloaded

    /** Same track at the same place, whatever its download state or cover. */
    fun isSameEntry(other: TocEntry?): Boolean = other != null && other.guid == guid && other.index == index
}

/** The cover to show for [tocEntry] (its own cover, else the TOC's). */
fun imageFileFromToc(store: CoverImageStore, toc: Toc, tocEntry: TocEntry?): Single<CoverImageFile> =
    imageFile(store, tocEntry?.coverImageUrl, toc.coverImageUrl)

/**
 * The entry of [newToc] for the track [entry] of [oldToc]: the one with the same guid (the same
 * track may move when tracks are added or removed). Null when there is no entry or the track is
 * gone from the new TOC.
 */
fun findOldEntryFromUpdatedToc(oldToc: Toc?, newToc: Toc, entry: TocEntry?): TocEntry? {
    entry ?: return null
    // The old index, as the old TOC lists the track, is where a track listed twice is looked for.
    val oldIndex = oldToc?.entries?.indexOfFirst { it.isSameEntry(entry) }?.takeIf { it >= 0 } ?: entry.index
    return newToc.entries.filter { it.guid == entry.guid }
        .minByOrNull { kotlin.math.abs(it.index - oldIndex) }
}
