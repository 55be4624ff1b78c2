/*
 * Builds Audiobook objects that all share one track store and one cover image store. An empty
 * track list gives null after a warning.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log

class AudiobookFactory(private val trackStore: TrackStore, private val coverImageStore: CoverImageStore) {
    fun audiobookFromTracks(tracks: List<Track>, album: Album): Audiobook? =
        if (tracks.isEmpty()) {
            Log.warn { "No tracks given." }
            null
        } else {
            // The album's guid becomes the audiobook's id, and saved state is loaded before
            // returning.
            val audiobook = Audiobook(album.guid, tracks, album, trackStore, coverImageStore)
            audiobook.loadState()
            audiobook
        }

    /**
     * Only the guid is set; tracks and album stay null and no state is loaded.
     */
    fun newAudiobook(guid: Guid) = Audiobook(guid, null, null, trackStore, coverImageStore)
}
