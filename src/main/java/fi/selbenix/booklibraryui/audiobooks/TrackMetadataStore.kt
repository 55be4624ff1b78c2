package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import java.io.File
import java.util.concurrent.Executor

/**
 * The track store's tracks and albums on disk, one JSON file each (named by guid) in [directory]
 * and [albumDirectory], so the audiobook library finds its items again after a restart. Writes run
 * on [executor]; [storedAlbums] reads on the calling thread.
 */
class TrackMetadataStore(
    private val directory: File,
    private val albumDirectory: File,
    private val executor: Executor,
) {
    private val gson = GsonProvider.defaultGson

    fun save(tracks: List<Track>) = executor.execute {
        tracks.forEach { write(File(directory, "${it.guid}.json"), gson.toJson(it)) }
    }

    fun save(album: Album) = executor.execute {
        write(File(albumDirectory, "${album.guid}.json"), gson.toJson(album))
    }

    fun delete(tracks: List<Guid>) = executor.execute {
        tracks.forEach { File(directory, "$it.json").delete() }
    }

    fun deleteAlbum(guid: Guid) = executor.execute {
        File(albumDirectory, "$guid.json").delete()
    }

    /** The stored albums with their stored tracks in album order; a track that is not stored is left out. */
    fun storedAlbums(): List<Pair<Album, List<Track>>> =
        albumDirectory.listFiles { file -> file.name.endsWith(".json") }.orEmpty().mapNotNull { file ->
            val album = read(file, Album::class.java) ?: return@mapNotNull null
            album to album.trackGuids.mapNotNull { read(File(directory, "$it.json"), Track::class.java) }
        }

    private fun write(file: File, json: String) {
        file.parentFile?.mkdirs()
        if (!Helpers.saveStringToDisk(file, json)) Log.warn { "Could not write $file" }
    }

    private fun <T> read(file: File, type: Class<T>): T? = try {
        Helpers.loadStringFromDisk(file)?.let { gson.fromJson(it, type) }
    } catch (e: Exception) {
        Log.warn(e)
        null
    }
}
