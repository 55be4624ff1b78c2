package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.booklibraryui.library.Item
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

/**
 * A user's playlist as the playlists server returns it (field names as in [PlaylistEdit]). It is listed
 * in the library like any other item, and the player can be opened with it ([Item]).
 */
data class PlaylistResponse(
    override val guid: Guid,
    val name: String,
    override val description: String? = null,
    @SerializedName("coverImageURL")
    val coverImageUrl: URL? = null,
    val tracks: List<Guid> = emptyList(),
    val revision: Int,
    val changedAt: Date? = null,
) : Metadata, Item {
    override val title: String get() = name
    override val authorOrArtist: String? get() = null
    override val kind: MediaKind get() = MediaKind.PLAYLIST
    override val coverUrl: URL? get() = coverImageUrl
    override val coverWidth: Int get() = 0
    override val coverHeight: Int get() = 0
    override val publicationDate: Date? get() = changedAt
    override val audioDuration: Int? get() = null
    override val hasAudio: Boolean get() = true
    override val hasEpub: Boolean get() = false
    override val hasAudiobook: Boolean get() = false
    override val hasEpub3: Boolean get() = false
    override val hasEdition: Boolean get() = false
    override val isMusic: Boolean get() = true
    override val isPodcast: Boolean get() = false
    /** Tracks of a playlist are protected music: opening it asks for access. */
    override val isFreelyAvailable: Boolean get() = false
}
