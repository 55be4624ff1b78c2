package fi.selbenix.booklibraryui.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibraryui.audiobooks.Kind
import java.net.URL

/**
 * What is needed to download one book, album, playlist or podcast: the JSON at
 * `<prefix>/<guid>.json` (Gson), or for podcasts built locally from the feed metadata.
 * Books carry an EPUB (url, key, iv) and/or an EPUB 3 url; audio items carry their tracks.
 */
data class DownloadInfo(
    @SerializedName("version") val version: Int,
    @SerializedName("title") val title: String,
    @SerializedName("author") val author: String? = null,
    @SerializedName("artist") val artist: String? = null,
    @SerializedName("kind") val kind: MediaKind,
    @SerializedName("audio") val audio: Audio? = null,
    @SerializedName("audio_cover_url") val audioCoverUrl: URL? = null,
    @SerializedName("epub_url") val epubUrl: URL? = null,
    @SerializedName("epub_key") val epubKey: String? = null,
    @SerializedName("epub_iv") val epubIv: String? = null,
    @SerializedName("epub3_url") val epub3Url: URL? = null,
) {
    data class Audio(
        @SerializedName("items") val items: List<AudioItem>? = null,
    )

    val audioItems: List<AudioItem>?
        get() = audio?.items

    /** The kind the tracks are stored and played as: books are audiobooks, albums and playlists music. */
    val trackStoreKind: Kind
        get() = when (kind) {
            MediaKind.BOOK -> Kind.AUDIOBOOK
            MediaKind.ALBUM, MediaKind.PLAYLIST -> Kind.MUSIC
            MediaKind.PODCAST -> Kind.PODCAST
        }

    companion object {
        /** Podcast items have no server-side version; they are always version 1. */
        private const val PODCAST_VERSION = 1

        /** One episode as a one-track item, or null when the episode has no title. */
        fun fromPodcastEpisode(episode: PodcastEpisode): DownloadInfo? {
            if (episode.title.isBlank()) return null
            return DownloadInfo(
                version = PODCAST_VERSION,
                title = episode.title,
                author = episode.author,
                kind = MediaKind.PODCAST,
                audio = Audio(listOf(audioItem(episode))),
                audioCoverUrl = episode.coverUrl,
            )
        }

        /** A whole series as one item whose tracks are its episodes; null when it has none. */
        fun fromPodcastSeries(series: PodcastSeriesMetadata): DownloadInfo? {
            val episodes = series.episodes.takeIf { it.isNotEmpty() } ?: return null
            return DownloadInfo(
                version = PODCAST_VERSION,
                title = series.title,
                author = series.authorOrArtist,
                kind = MediaKind.PODCAST,
                audio = Audio(episodes.map(::audioItem)),
                audioCoverUrl = series.coverUrl,
            )
        }

        /**
         * The episode's packaged asset, else a plain MP3 asset from its audio_url; the item has
         * no asset when the episode has neither.
         */
        private fun audioItem(episode: PodcastEpisode): AudioItem {
            val asset = episode.packages?.asset ?: episode.audioUrl?.let { url ->
                AudioAsset(
                    url = url,
                    duration = episode.audioDuration ?: 0,
                    byteLength = episode.audioLength ?: 0,
                    _audioFormat = AudioFormat.MP3.ordinal,
                )
            }
            return AudioItem(
                guid = episode.guid,
                title = episode.title,
                artist = episode.author,
                audioAsset = asset,
                duration = episode.audioDuration ?: asset?.duration,
            )
        }
    }
}
