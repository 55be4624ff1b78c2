/*
 * Presents a deserialized Podcast as one Metadata item, so a whole series can be listed and played
 * like any other entry. Every property is worked out again on each read from the wrapped podcast,
 * and the combined ones (author, publication date, duration and free availability) fold over its
 * episodes.
 */
package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

/**
 * A whole podcast series seen as one playable item whose tracks are its episodes (continuous playback).
 */
data class PodcastSeriesMetadata(val podcast: Podcast) : Metadata {
    /**
     * A missing episode list reads as empty, so the folds below never see null.
     */
    val episodes: List<PodcastEpisode> get() = podcast.episodes.orEmpty()

    override val guid: Guid get() = podcast.guid
    override val title: String get() = podcast.title
    override val description: String? get() = podcast.description
    /**
     * The author of the first episode that names one.
     */
    override val authorOrArtist: String? get() = episodes.firstNotNullOfOrNull { it.author }
    override val kind: MediaKind get() = MediaKind.PODCAST
    override val coverUrl: URL? get() = podcast.coverUrl
    /**
     * Zero stands for an unknown cover size.
     */
    override val coverWidth: Int get() = podcast.coverWidth ?: 0
    override val coverHeight: Int get() = podcast.coverHeight ?: 0
    /**
     * The latest episode date; null only when no episode has a date.
     */
    override val publicationDate: Date? get() = episodes.mapNotNull { it.publicationDate }.maxOrNull()
    /**
     * Sums only the episodes that report a duration, e.g. 120, null and 300 give 420; null instead
     * of 0 when none report one.
     */
    override val audioDuration: Int? get() = episodes.mapNotNull { it.audioDuration }.takeIf { it.isNotEmpty() }?.sum()
    override val hasAudio: Boolean get() = true
    override val hasEpub: Boolean get() = false
    override val hasAudiobook: Boolean get() = false
    override val hasEpub3: Boolean get() = false
    override val hasEdition: Boolean get() = false
    override val isMusic: Boolean get() = false
    override val isPodcast: Boolean get() = true
    /** The series is free only when every episode is free right now. */
    override val isFreelyAvailable: Boolean get() = episodes.isNotEmpty() && episodes.all { it.isFreelyAvailable }
}
