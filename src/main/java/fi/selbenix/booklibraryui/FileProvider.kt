package fi.selbenix.booklibraryui

import android.content.Context
import java.io.File

/**
 * Where the books library keeps its files. Library state lives under `richie-booklibraryui` in
 * the given files directory; the audiobook library lives under `richie-audiobooks` in its library
 * location. Directories are not created here.
 */
object FileProvider {
    private const val LIBRARY_DIRECTORY = "richie-booklibraryui"
    private const val AUDIOBOOKS_DIRECTORY = "richie-audiobooks"
    private const val LEGACY_AUDIOBOOKS_DIRECTORY = "audiobooks"
    private const val LEGACY_COVER_IMAGE_DIRECTORY = "audiobook-covers"

    @Suppress("UNUSED_PARAMETER")
    private fun libraryFile(context: Context, filesDir: File, vararg path: String): File =
        path.fold(File(filesDir, LIBRARY_DIRECTORY)) { dir, name -> File(dir, name) }

    fun localItemDirectory(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "local-items")

    /** The EPUB books (books.Library), a folder per book. */
    fun epubDirectory(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "epubs")

    /** The EPUB3 titles (Epub3Library), a file per title. */
    fun epub3Directory(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "epub3s")

    fun compositionDirectory(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "compositions")

    fun playlistsDirectory(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "playlists")

    /** The position sync keys (user and device keys). */
    fun readingPositionStateFile(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "position-sync", "keys.json")

    /** The positions last read from the position sync server. */
    fun readingPositionServerStateFile(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "position-sync", "server-positions.json")

    fun readingListItemsFile(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "reading-list", "items.json")

    fun readingListEventsFile(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "reading-list", "events.json")

    fun readBooksListItemsFile(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "read-books-list", "items.json")

    fun readBooksListEventsFile(context: Context, filesDir: File): File =
        libraryFile(context, filesDir, "read-books-list", "events.json")

    fun audiobooksDirectory(libraryLocation: File): File =
        File(libraryLocation, AUDIOBOOKS_DIRECTORY)

    /** An audiobook library in the older, incompatible layout. */
    fun legacyAudiobooksDirectory(libraryLocation: File): File =
        File(libraryLocation, LEGACY_AUDIOBOOKS_DIRECTORY)

    fun coverImageDirectory(libraryLocation: File): File =
        File(audiobooksDirectory(libraryLocation), "covers")

    /** Cover images in the older layout, migrated into [coverImageDirectory]. */
    fun legacyCoverImageDirectory(libraryLocation: File): File =
        File(libraryLocation, LEGACY_COVER_IMAGE_DIRECTORY)

    fun downloadTempDirectory(libraryLocation: File): File =
        File(audiobooksDirectory(libraryLocation), "download-temp")

    fun trackContentsDirectory(libraryLocation: File): File =
        File(audiobooksDirectory(libraryLocation), "tracks")

    fun licenseDirectory(libraryLocation: File): File =
        File(audiobooksDirectory(libraryLocation), "licenses")

    fun trackMetadataContentsDirectory(libraryLocation: File): File =
        File(audiobooksDirectory(libraryLocation), "track-metadata")

    fun albumMetadataContentsDirectory(libraryLocation: File): File =
        File(audiobooksDirectory(libraryLocation), "album-metadata")
}
