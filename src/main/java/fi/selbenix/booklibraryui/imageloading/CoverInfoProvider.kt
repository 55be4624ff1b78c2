package fi.selbenix.booklibraryui.imageloading

import fi.selbenix.booklibraryui.feed.AppContentProvider
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * Gives the cover of an item, or of a music track (its album's cover, since track metadata has
 * none). Items that do not tell their cover size get [defaultCoverSize].
 */
class CoverInfoProvider(
    private val contentProvider: ProviderSingleWrapper<AppContentProvider>,
    private val defaultCoverSize: () -> IntSize,
) {
    fun coverInfoForMetadata(metadata: Metadata): CoverInfo {
        val size = if (metadata.coverWidth > 0 && metadata.coverHeight > 0) {
            IntSize(metadata.coverWidth, metadata.coverHeight)
        } else {
            defaultCoverSize()
        }
        return CoverInfo(metadata.coverUrl, size)
    }

    /** The cover of the album the track is on; no cover while the album is not known. */
    fun coverInfoForTrack(trackGuid: Guid): CoverInfo {
        val album = contentProvider.get()?.albumForTrack(trackGuid)
            ?: return CoverInfo(null, defaultCoverSize())
        return coverInfoForMetadata(album)
    }
}
