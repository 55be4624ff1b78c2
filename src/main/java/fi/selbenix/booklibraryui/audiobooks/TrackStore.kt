package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import java.util.concurrent.ConcurrentHashMap

/**
 * The tracks and albums known to the audiobook library, by guid, kept on disk by [metadataStore],
 * and their offline copies. A track can belong to several items ([Track.audiobookGuids]); its
 * offline copy goes only when the last of them deletes it. Used on the main thread, except
 * [restore] while the library loads.
 */
class TrackStore internal constructor(
    private val states: TrackStates,
    private val metadataStore: TrackMetadataStore,
    private val offlineTrackManager: OfflineTrackManager,
) {
    private val tracks = ConcurrentHashMap<Guid, Track>()
    private val albums = ConcurrentHashMap<Guid, Album>()

    fun track(guid: Guid): Track? {
        Assertions.assertMainThread()
        return tracks[guid]
    }

    fun state(guid: Guid): TrackState = states.state(guid)

    /** Stores (or replaces) [newTracks], merging the items each track belongs to, and returns them. */
    fun setTracks(newTracks: List<Track>): List<Track> {
        Assertions.assertMainThread()
        return newTracks.map { track ->
            val merged = tracks[track.guid]?.let { track.copy(audiobookGuids = it.audiobookGuids + track.audiobookGuids) } ?: track
            tracks[track.guid] = merged
            merged
        }.also(metadataStore::save)
    }

    fun setAlbum(album: Album): Album {
        Assertions.assertMainThread()
        albums[album.guid] = album
        metadataStore.save(album)
        return album
    }

    /** The albums stored in earlier runs with their tracks, now known to the store again. */
    internal fun restore(): List<Pair<Album, List<Track>>> =
        metadataStore.storedAlbums().onEach { (album, albumTracks) ->
            albums[album.guid] = album
            albumTracks.forEach { tracks[it.guid] = it }
        }

    /**
     * Starts downloading the known tracks of [trackGuids] that are not on the device yet, as one
     * download named [albumGuid]. [accessToken] is the user's token. Returns false when none of the
     * tracks is known.
     */
    fun downloadTracks(albumGuid: String, trackGuids: List<Guid>, accessToken: String): Boolean {
        Assertions.assertMainThread()
        val known = trackGuids.mapNotNull { tracks[it] }
        if (known.isEmpty()) return false
        offlineTrackManager.download(albumGuid, known.filter { states.state(it.guid) != TrackState.Downloaded }, accessToken)
        return true
    }

    /**
     * Progress of the given tracks' downloads: byte totals, each finished track, then
     * AllTracksDownloaded (and completion), or DownloadFailed (and completion) on the first failure.
     */
    fun progress(trackGuids: List<Guid>): Observable<DownloadProgress> {
        val wanted = trackGuids.toSet()
        val expected = wanted.sumOf { tracks[it]?.byteLength ?: 0L }
        fun allDownloaded() = wanted.all { states.state(it) == TrackState.Downloaded }
        if (allDownloaded()) return Observable.just(DownloadProgress.AllTracksDownloaded)

        val bytes = mutableMapOf<Guid, Long>()
        wanted.filter { states.state(it) == TrackState.Downloaded }
            .forEach { bytes[it] = tracks[it]?.byteLength ?: 0L }
        return states.events
            .filter { it.trackGuid in wanted }
            .concatMap { event ->
                when (event) {
                    is OfflineTrackEvent.Progress -> {
                        bytes[event.trackGuid] = event.bytesDownloaded
                        Observable.just<DownloadProgress>(DownloadProgress.Progress(bytes.values.sum(), expected))
                    }
                    is OfflineTrackEvent.Downloaded -> {
                        bytes[event.trackGuid] = tracks[event.trackGuid]?.byteLength ?: bytes[event.trackGuid] ?: 0L
                        val downloaded = DownloadProgress.TrackDownloaded(event.trackGuid)
                        if (allDownloaded()) Observable.just(downloaded, DownloadProgress.AllTracksDownloaded)
                        else Observable.just<DownloadProgress>(downloaded)
                    }
                    is OfflineTrackEvent.DownloadFailed ->
                        Observable.just<DownloadProgress>(
                            DownloadProgress.DownloadFailed(event.error ?: IllegalStateException("Download failed: ${event.trackGuid}"))
                        )
                    else -> Observable.empty()
                }
            }
            .startWith(DownloadProgress.Waiting)
            .takeUntil { it is DownloadProgress.AllTracksDownloaded || it is DownloadProgress.DownloadFailed }
    }

    /** Stops the pending download work of item [albumGuid]. */
    fun cancelAlbumDownload(albumGuid: Guid) {
        offlineTrackManager.cancelDownload(albumGuid.toString())
    }

    /**
     * Item [albumGuid] gives up [trackGuids]. Tracks no other item holds are forgotten and their
     * offline copies and licences deleted; the item's album goes when it gives up all its tracks.
     */
    fun delete(albumGuid: Guid, trackGuids: List<Guid>) {
        Assertions.assertMainThread()
        val toDelete = mutableListOf<Track>()
        trackGuids.distinct().forEach { guid ->
            val track = tracks[guid] ?: return@forEach
            val remaining = track.audiobookGuids - albumGuid
            if (remaining.isEmpty()) {
                tracks.remove(guid)
                toDelete.add(track)
            } else {
                tracks[guid] = track.copy(audiobookGuids = remaining).also { metadataStore.save(listOf(it)) }
            }
        }
        albums[albumGuid]?.takeIf { trackGuids.containsAll(it.trackGuids) }?.let {
            albums.remove(albumGuid)
            metadataStore.deleteAlbum(albumGuid)
        }
        metadataStore.delete(toDelete.map { it.guid })
        offlineTrackManager.delete(toDelete)
    }
}
