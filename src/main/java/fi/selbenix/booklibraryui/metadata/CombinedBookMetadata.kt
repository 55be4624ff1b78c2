/*
 * Merges an audio item and a text item into one Metadata. Most properties delegate to the text
 * part, to the audio part, or to text with audio as the fallback.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.feed.AudioItem
import fi.selbenix.booklibraryui.feed.MediaKind
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

/**
 * A book whose audiobook and text are separate items, shown as one: it is listed under its text
 * item's guid and title, and plays the [audio] item.
 */
data class CombinedBookMetadata(
    val audio: BookMetadata,
    val text: BookMetadata,
) : SharedBookMetadata {
    /**
     * Identity comes from the text part, so guid-based lookups on the combined book reach the text
     * item's entries.
     */
    override val guid: Guid get() = text.guid
    override val title: String get() = text.title
    override val description: String? get() = text.description ?: audio.description
    override val authorOrArtist: String? get() = text.authorOrArtist ?: audio.authorOrArtist
    override val kind: MediaKind get() = MediaKind.BOOK
    override val coverUrl: URL? get() = text.coverUrl ?: audio.coverUrl
    /**
     * Width and height follow the same choice as coverUrl, so they match the cover actually shown:
     * when the text has a cover, the text's sizes are used even if the audio also has one.
     */
    override val coverWidth: Int get() = if (text.coverUrl != null) text.coverWidth else audio.coverWidth
    override val coverHeight: Int get() = if (text.coverUrl != null) text.coverHeight else audio.coverHeight
    override val publicationDate: Date? get() = text.publicationDate
    /**
     * The dates are split: publicationDate is the text's, while this is the audio part's own audio
     * date or its fallback.
     */
    override val audioPublicationDate: Date? get() = audio.audioPublicationDate
    override val audioDuration: Int? get() = audio.audioDuration
    override val hasAudio: Boolean get() = audio.hasAudio
    override val hasAudiobook: Boolean get() = audio.hasAudiobook
    override val hasEpub: Boolean get() = text.hasEpub
    override val hasEpub3: Boolean get() = text.hasEpub3
    override val hasEdition: Boolean get() = text.hasEdition
    override val isMusic: Boolean get() = false
    override val isPodcast: Boolean get() = false
    /** Free only when both parts are free. */
    override val isFreelyAvailable: Boolean get() = audio.isFreelyAvailable && text.isFreelyAvailable
    override val publisherName: String? get() = text.publisherName ?: audio.publisherName
    override val extraMetadata: ExtraMetadata? get() = text.extraMetadata ?: audio.extraMetadata
    override val audioItems: List<AudioItem>? get() = audio.audioItems
    override val textType: BookType.Text? get() = text.textType
    /**
     * Audio is always listed, whatever audio.hasAudio says, followed by the text type when the
     * text part has one.
     */
    override val bookTypes: Collection<BookType> get() = listOfNotNull(BookType.Audio, textType)
    /**
     * Text relations come first, then the audio ones.
     */
    override val allRelated: List<Related> get() = text.allRelated + audio.allRelated
}
