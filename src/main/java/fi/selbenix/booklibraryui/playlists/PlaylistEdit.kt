/*
 * Describes the payload for creating or editing a playlist, with the cover URL serialized under
 * "coverImageURL"; the companion factories differ only in whether a previous revision is set.
 */
package fi.selbenix.booklibraryui.playlists

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.net.URL

data class PlaylistEdit(
        val tracks: List<Guid>,
        val name: String,
        val description: String?,
        @SerializedName("coverImageURL")
        val coverImageUrl: URL?,
        val previousRevision: Int?
) {
    /**
     * The new factory passes a null previousRevision while edit requires one, so requests from the
     * two factories differ only in whether that field is null.
     */
    companion object {
        /**
         * Edit an existing playlist
         */
        fun edit(tracks: List<Guid>,
                 name: String,
                 previousRevision: Int,
                 description: String? = null,
                 coverImageUrl: URL? = null) =
                PlaylistEdit(tracks, name, description, coverImageUrl, previousRevision)

        /**
         * Create a new playlist
         */
        fun new(tracks: List<Guid>,
                name: String,
                description: String? = null,
                coverImageUrl: URL? = null) =
                PlaylistEdit(tracks, name, description, coverImageUrl, null)
    }
}
