package fi.selbenix.booklibraryui.liveaudio

import java.net.URL

/**
 * A live stream or streamed clip the host asks the live audio player to play: the stream [url], the
 * texts shown in the notification and miniplayer, the cover art, and whether it is live (no seeking,
 * no speed change).
 */
data class LiveAudioMetadata(
    val url: String,
    val title: String,
    val subtitle: String? = null,
    val miniplayerTitle: String? = null,
    val coverArtUrl: URL? = null,
    val isLive: Boolean = true,
) : java.io.Serializable
