/*
 * Stores playlists as JSON, one file per playlist guid inside a single directory, and reads them
 * back as a map keyed by guid. Each public operation wraps its work in a Single that does the disk
 * I/O on the background scheduler and delivers the result on the main scheduler. Both save methods
 * write through savePlaylist, which creates the directory when needed and reports failure as
 * false; the save methods turn that false into a thrown exception, so the Single signals an error.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.Gson
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncDateDeserializerFactory
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncDateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import java.io.File
import java.util.Date

class PlaylistsDiskStore(private val playlistsDirectory: File, gson: Gson, private val mainScheduler: Scheduler, private val backgroundScheduler: Scheduler) {
    private val gson: Gson

    /**
     * Registers a Date serializer and deserializer on a builder derived from the supplied Gson, so
     * the supplied instance is left unchanged.
     */
    init {
        this.gson = gson.newBuilder()
            .registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
            .registerTypeAdapter(Date::class.java, ReadingListSyncDateDeserializerFactory.create())
            .create()
    }

    fun save(playlist: PlaylistResponse): Single<PlaylistResponse> = Single.just(playlist)
        .observeOn(backgroundScheduler)
        .map {
            val success = savePlaylist(it)
            if (!success) {
                throw Exception("could not save playlist")
            } else {
                it
            }
        }
        .observeOn(mainScheduler)

    fun save(playlists: PlaylistsResponse): Single<Map<Guid, PlaylistResponse>> = Single.just(playlists)
        .observeOn(backgroundScheduler)
        .map {
            val playlistsResponses = it.playlists

            if (playlistsResponses.isNotEmpty()) {
                for (playlist in playlistsResponses) {
                    val saveSuccess = savePlaylist(playlist)
                    // The first failed write stops the loop and errors the Single, while playlists
                    // already written stay on disk.
                    if (!saveSuccess) {
                        Log.warn { "Errors saving playlists" }

                        throw Exception("could not save playlists")
                    }
                }
            }

            Log.debug { "Playlists saved successfully" }

            // associateBy keeps the last entry for a repeated guid, so two playlists with guid G
            // map to the second one.
            mapPlaylistsByGuid(it.playlists)
        }
        .observeOn(mainScheduler)

    /**
     * Removes the whole directory, and the next save recreates it through mkdirs.
     */
    fun clear(): Single<Boolean> = Single.just(playlistsDirectory)
        .observeOn(backgroundScheduler)
        .map { Helpers.deleteDirectory(it) }
        .observeOn(mainScheduler)

    fun delete(playlistId: Guid): Single<Boolean> = Single.just(playlistId)
        .observeOn(backgroundScheduler)
        .map {
            val playlistFile = playlistFile(playlistId)
            // Returns false when the file does not exist or cannot be removed.
            playlistFile.delete()
        }
        .observeOn(mainScheduler)

    fun read(): Single<Map<Guid, PlaylistResponse>> = Single.just(playlistsDirectory)
        .observeOn(backgroundScheduler)
        .map {
            // listFiles returns null when the directory is missing or unreadable, so an empty
            // array is used and read yields an empty map.
            val files = it.listFiles() ?: List(0) { File("") }.toTypedArray()

            mapPlaylistsByGuid(files.mapNotNull {
                // Every file in the directory is parsed. A file that cannot be loaded or parsed is
                // logged and dropped, so one bad file does not fail the whole read.
                try {
                    gson.fromJson(Helpers.loadStringFromDisk(it), PlaylistResponse::class.java)
                } catch (throwable: Throwable) {
                    Log.warn(throwable)
                    null
                }
            })
        }
        .observeOn(mainScheduler)

    private fun mapPlaylistsByGuid(list: List<PlaylistResponse>): Map<Guid, PlaylistResponse> =
            list.associateBy { playlist -> playlist.guid }

    /**
     * save and delete both derive the path here, so a playlist is always stored and removed under
     * the same name.
     */
    private fun playlistFile(guid: Guid): File = File(playlistsDirectory, "$guid.json")

    private fun savePlaylist(playlist: PlaylistResponse): Boolean {
        if (!playlistsDirectory.exists()) {
            if (!playlistsDirectory.mkdirs()) {
                Log.error { "Could not create playlists dir" }

                return false
            }
        }

        return Helpers.saveStringToDisk(playlistFile(playlist.guid), gson.toJson(playlist))
    }
}
