package fi.selbenix.booklibraryui.settings

import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Guid

/**
 * What [AlbumPlaybackSettings.applySettings] needs to filter a list of tracks or episodes of type T:
 * the read books list (played state), each value's guid and whether it is downloaded.
 */
class SettingsFilter<T>(
    val readBooksListStore: ReadBooksListStore?,
    private val guidOf: (T) -> Guid,
    private val downloaded: (T) -> Boolean,
) {
    fun trackGuid(value: T): Guid = guidOf(value)

    fun isDownloaded(value: T): Boolean = downloaded(value)
}
