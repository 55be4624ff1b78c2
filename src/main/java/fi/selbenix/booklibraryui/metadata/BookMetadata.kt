/*
 * Describes one content-server item with fields that Gson and kotlinx.serialization both map from
 * the same snake_case names, so either library can read it. Optional server fields live in private
 * underscore-prefixed properties, and overrides expose them with defaults filled in. The format
 * flags drive textType and bookTypes. otherFormats links the item to its sibling items in other
 * formats, which metadataWithOtherFormats looks up by guid.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.DateSerializer
import fi.selbenix.common.Guid
import fi.selbenix.common.GuidSerializer
import fi.selbenix.common.OptionalUrlSerializer
import java.net.URL
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One book or music album as the content server describes it (the "data" object of its metadata).
 * A book sold in several formats lists the guids of its other formats in [otherFormats].
 */
@Serializable
data class BookMetadata(
    @SerializedName("guid") @SerialName("guid") @Serializable(with = GuidSerializer::class)
    override val guid: Guid,
    @SerializedName("title") @SerialName("title") override val title: String,
    @SerializedName("author") @SerialName("author") val author: String? = null,
    @SerializedName("artist") @SerialName("artist") val artist: String? = null,
    @SerializedName("description") @SerialName("description") override val description: String? = null,
    @SerializedName("kind") @SerialName("kind") private val _kind: MediaKind? = null,
    @SerializedName("cover_url") @SerialName("cover_url") @Serializable(with = OptionalUrlSerializer::class)
    override val coverUrl: URL? = null,
    @SerializedName("cover_width") @SerialName("cover_width") private val _coverWidth: Int? = null,
    @SerializedName("cover_height") @SerialName("cover_height") private val _coverHeight: Int? = null,
    @SerializedName("publication_date") @SerialName("publication_date") @Serializable(with = DateSerializer::class)
    override val publicationDate: Date? = null,
    @SerializedName("audio_publication_date") @SerialName("audio_publication_date") @Serializable(with = DateSerializer::class)
    private val _audioPublicationDate: Date? = null,
    /** Seconds. */
    @SerializedName("audio_duration") @SerialName("audio_duration") override val audioDuration: Int? = null,
    @SerializedName("has_audio") @SerialName("has_audio") override val hasAudio: Boolean = false,
    @SerializedName("has_epub") @SerialName("has_epub") override val hasEpub: Boolean = false,
    @SerializedName("has_epub3") @SerialName("has_epub3") override val hasEpub3: Boolean = false,
    @SerializedName("has_edition") @SerialName("has_edition") override val hasEdition: Boolean = false,
    @SerializedName("is_free") @SerialName("is_free") override val isFreelyAvailable: Boolean = false,
    @SerializedName("publisher_name") @SerialName("publisher_name") override val publisherName: String? = null,
    @SerializedName("other_formats") @SerialName("other_formats") val otherFormats: OtherFormats? = null,
    @SerializedName("audio_items") @SerialName("audio_items") override val audioItems: List<AudioItem>? = null,
    @SerializedName("extra_metadata") @SerialName("extra_metadata") override val extraMetadata: ExtraMetadata? = null,
    /** The book's related content (rows of related items and recommendations). */
    @SerializedName("related") @SerialName("related") val related: Related? = null,
) : SharedBookMetadata {

    /** The guids of the same book in its other formats. */
    @Serializable
    data class OtherFormats(
        @SerializedName("audiobook") @SerialName("audiobook") @Serializable(with = GuidSerializer::class)
        val audiobookId: Guid? = null,
        @SerializedName("epaper") @SerialName("epaper") @Serializable(with = GuidSerializer::class)
        val epaperId: Guid? = null,
        @SerializedName("epub") @SerialName("epub") @Serializable(with = GuidSerializer::class)
        val epubId: Guid? = null,
        @SerializedName("epub3") @SerialName("epub3") @Serializable(with = GuidSerializer::class)
        val epub3Id: Guid? = null,
    ) {
        /**
         * Lists the sibling guids in a fixed order (audiobook, e-paper, EPUB, EPUB3) and drops
         * absent ones; e.g. only epub and audiobook set gives [audiobook, epub].
         */
        val guids: List<Guid> get() = listOfNotNull(audiobookId, epaperId, epubId, epub3Id)
    }

    // A missing kind counts as a book, so only an explicit ALBUM makes isMusic true.
    override val kind: MediaKind get() = _kind ?: MediaKind.BOOK
    override val isMusic: Boolean get() = kind == MediaKind.ALBUM
    override val isPodcast: Boolean get() = false
    // An album with audio has audio but no audiobook: kind ALBUM with hasAudio true gives false
    // here.
    override val hasAudiobook: Boolean get() = hasAudio && !isMusic
    override val authorOrArtist: String? get() = author ?: artist
    // Cover sizes the server omits read as 0 rather than null, for both width and height.
    override val coverWidth: Int get() = _coverWidth ?: 0
    override val coverHeight: Int get() = _coverHeight ?: 0
    // Without its own audio date, the general publication date stands in, but only when the item
    // has audio; with hasAudio false and no audio date this is null.
    override val audioPublicationDate: Date? get() = _audioPublicationDate ?: publicationDate.takeIf { hasAudio }

    // Empty when otherFormats is missing or all of its ids are null, so hasOtherFormats is then
    // false.
    val otherFormatGuids: List<Guid> get() = otherFormats?.guids.orEmpty()
    val hasOtherFormats: Boolean get() = otherFormatGuids.isNotEmpty()

    // Picks the first text format in Metadata.textPriority that the flags allow. hasEpub and
    // hasEpub3 both true give Epub3, only hasEdition gives Edition, and no text flag gives null.
    override val textType: BookType.Text?
        get() = Metadata.textPriority.firstOrNull {
            when (it) {
                BookType.Text.Epub3 -> hasEpub3
                BookType.Text.Epub -> hasEpub
                BookType.Text.Edition -> hasEdition
                else -> false
            }
        }

    // Audio comes before the text type and depends on hasAudio, not hasAudiobook, so an album with
    // audio still lists Audio.
    override val bookTypes: Collection<BookType>
        get() = listOfNotNull(BookType.Audio.takeIf { hasAudio }, textType)

    // Wraps the single related block in a list, empty when there is none, to match the list shape
    // a combined book builds from its two parts.
    override val allRelated: List<Related> get() = listOfNotNull(related)
}
