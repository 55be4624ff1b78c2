/*
 * Moves cover images saved under album-guid file names to the paths that the current store derives
 * from each album's cover image URL. After the loop it deletes the legacy cover directory.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File

class Migrations(
    private val legacyCoverImageStore: CoverImageStore,
    private val legacyCoverImageDir: File,
    private val coverImageStore: CoverImageStore,
) {
    fun migrateGuidCoverFilesToUrlHashCoverFiles(albums: List<Album>) {
        for (album in albums) {
            val file = legacyCoverImageStore.legacyCoverImageFile(album.guid)
            // An album is skipped when it has no legacy file or no cover image URL.
            if (file.exists() && album.coverImageUrl != null) {
                val destination = coverImageStore.coverImageFile(album.coverImageUrl)
                // An existing target is never overwritten; only a warning is logged.
                if (destination.exists()) {
                    Log.warn { "Target file for '$file' already exists: '$destination'" }
                } else if (!file.renameTo(destination)) {
                    Log.warn { "Could not move '$file' to '$destination'" }
                } else {
                    Log.debug { "Migrated cover image for album '${album.guid}' to file: '$destination'" }
                }
            }
        }
        // The directory is deleted after the loop whether or not each move succeeded or was
        // skipped.
        Helpers.deleteDirectory(legacyCoverImageDir)
        Log.debug { "Migration completed." }
    }
}
